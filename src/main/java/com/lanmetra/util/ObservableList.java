/*
 * Wraps a private ArrayList and forwards every List method to it, calling setChanged and
 * notifyObservers after each mutation, so observers run synchronously on the caller's thread.
 * Reads hand out unmodifiable views, so every change has to go through the notifying methods here.
 */
package com.lanmetra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

/**
 * A list whose observers (java.util.Observer) are told after every change.
 */
public class ObservableList<T> extends Observable implements List<T> {

	private final List<T> items = new ArrayList<T>();

	public ObservableList() {
	}

	private void changed() {
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag again after notifying.
		setChanged();
		notifyObservers();
	}

	@Override public int size() { return items.size(); }
	@Override public boolean isEmpty() { return items.isEmpty(); }
	@Override public boolean contains(Object o) { return items.contains(o); }
	/**
	 * A writable iterator could remove items without notifying anyone; the unmodifiable view makes
	 * Iterator.remove throw UnsupportedOperationException instead.
	 */
	@Override public Iterator<T> iterator() { return java.util.Collections.unmodifiableList(items).iterator(); }
	@Override public Object[] toArray() { return items.toArray(); }
	@Override public <E> E[] toArray(E[] a) { return items.toArray(a); }
	@Override public boolean containsAll(Collection<?> c) { return items.containsAll(c); }
	@Override public T get(int index) { return items.get(index); }
	@Override public int indexOf(Object o) { return items.indexOf(o); }
	@Override public int lastIndexOf(Object o) { return items.lastIndexOf(o); }
	@Override public ListIterator<T> listIterator() { return java.util.Collections.unmodifiableList(items).listIterator(); }
	@Override public ListIterator<T> listIterator(int index) { return java.util.Collections.unmodifiableList(items).listIterator(index); }
	@Override public List<T> subList(int fromIndex, int toIndex) { return java.util.Collections.unmodifiableList(items).subList(fromIndex, toIndex); }

	@Override
	public boolean add(T t) {
		items.add(t);
		changed();
		// Always true: ArrayList accepts every element, null included, so observers are notified
		// on each add.
		return true;
	}

	@Override
	public void add(int index, T element) {
		items.add(index, element);
		changed();
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = items.remove(o);
		// Removal by value notifies only when an element was actually found; removal by index
		// always notifies, unless IndexOutOfBoundsException is thrown first.
		if (removed) changed();
		return removed;
	}

	@Override
	public T remove(int index) {
		T removed = items.remove(index);
		changed();
		return removed;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean added = items.addAll(c);
		if (added) changed();
		return added;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		boolean added = items.addAll(index, c);
		if (added) changed();
		return added;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean removed = items.removeAll(c);
		if (removed) changed();
		return removed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean removed = items.retainAll(c);
		if (removed) changed();
		return removed;
	}

	@Override
	public void clear() {
		// Notifies even when the list was already empty, unlike the bulk remove methods, which
		// notify only on a real change.
		items.clear();
		changed();
	}

	@Override
	public T set(int index, T element) {
		T old = items.set(index, element);
		changed();
		return old;
	}
}
