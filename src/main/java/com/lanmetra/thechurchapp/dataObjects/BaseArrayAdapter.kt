package com.lanmetra.thechurchapp.dataObjects

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lanmetra.thechurchapp.dataObjects.Header.HeaderStyle
import me.FooterViewHolder
import me.HeaderViewHolder
import me.ItemViewHolder
import me.TopMarginViewHolder

/**
 * RecyclerView adapter that can wrap the item list with an optional header and top margin at the
 * start and an optional footer at the end. Item positions are shifted by itemIndexOffset().
 */
open class BaseArrayAdapter<T>// constructor that initializes the list
    (private val context: Context, private val onItemClickListener: OnClickListener?, private val itemLayoutResourceId: Int,
     objects: List<T>, private var header: Header?) :
    Adapter<ViewHolder>() {

    // list of items that will be accessed as this adapter's view is bound.
    private var items: List<T>? = objects

    /**
     * Internal function used to update the items list while firing off the correct adapter notifications
     *
     * @param items the items to switch to represent in the adapter.
     * @param fireEvent a flag indicating whether to notify the adapter that the data set changed. Defaults to true.
     */
    @SuppressLint("NotifyDataSetChanged")
    open fun setItems(items: MutableList<T>, fireEvent: Boolean = true) {
        // Reference comparison only; the notification below still fires when the same list
        // instance is passed back after being changed in place.
        if (items !== this.items) {
            this.items = items
        }

        if (fireEvent) {
            this.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the items and notifies the adapter that the data set changed.
     */
    open fun setItems(items: MutableList<T>) {
        setItems(items, true)
    }

    /**
     * Binds the data associated with this referenced item to the passed in view binder.
     *
     * @param position the position in the list of items that this item is found at.
     * @param itemView the View used to map the data to the UI.
     * @param dataObject the object belonging to this index within the items collection.
     */
    protected open fun bindItemView(position: Int, itemView: View, dataObject: T) {
        itemView.setOnClickListener(onItemClickListener)
        itemView.setTag(dataObject)
    }

    /**
     * Binds to the data item at the position provided. Relays this call to the overrideable bindItemView function.
     *
     * @param holder adapter holder class reference
     * @param position position in the list of items
     */
    protected open fun bindItemView(position: Int, holder: ViewHolder, dataObject: T) {
        val viewBinder = holder.itemView
        bindItemView(position, viewBinder, dataObject)
    }

    /**
     * Override to provide custom binding logic for the footer view.
     *
     * @param footerView the View used to show the items footer.
     */
    protected open fun bindFooterView(footerView: View) {
    }

    /**
     * Override to provide custom binding logic for the header view.
     *
     * @param headerView the View used to show the items header.
     * @param header a Header instance to provide header data.
     */
    protected open fun bindHeaderView(headerView: View, header: Header?) {
    }

    /**
     * Override to provide custom binding logic for the top margin view.
     *
     * @param marginView the View used to show a top padding.
     */
    protected open fun bindTopMarginView(marginView: View) {
    }

    /**
     * Override to provide custom instantiation logic for the footer view.
     *
     * @param parent the ViewGroup in which the view will be shown.
     * @return view to bind as footer
     */
    protected open fun createFooterView(parent: ViewGroup): View {
        return View(getContext())
    }

    /**
     * Override to provide custom instantiation logic for the header view.
     *
     * @return view to bind as header
     */
    protected open fun createHeaderView(parent: ViewGroup, headerStyle: HeaderStyle): View {
        return View(getContext())
    }

    /**
     * Create the itemView for the corresponding layout
     *
     * @param parent the ViewGroup to which the view should be attached
     * @param viewType integer that ascribes to the view type, which represent either a default view (VIEW_TYPE_DEFAULT), one to use as
     * a header (VIEW_TYPE_HEADER) or one to use as a footer (VIEW_TYPE_FOOTER).
     * @return the view instantiated in this method
     */
    protected open fun createItemView(parent: ViewGroup, viewType: Int): View {
        // standard view for item in collection does not need custom instantiation
        return LayoutInflater.from(getContext()).inflate(this.itemLayoutResourceId, parent, false)
    }

    /**
     * Override to provide custom instantiation logic for the top margin view.
     *
     * @return view to bind as top margin
     */
    protected open fun createTopMarginView(parent: ViewGroup): View {
        return View(getContext())
    }

    /**
     * Gets the context in which this adapter is attached.
     */
    protected open fun getContext(): Context {
        return this.context
    }

    /**
     * Get the header
     */
    fun getHeader(): Header? {
        return this.header
    }

    /**
     * Gets the value at the given position if available.
     */
    fun getItem(position: Int): T? {
        return items?.get(position)
    }

    /**
     * Gets the total number of items in the view.
     */
    override fun getItemCount(): Int {
        // Example: 5 items with a header and a top margin enabled and a footer enabled give 5 + 2
        // + 1 = 8 rows.
        val headerSize = (items?.size ?: 0) + itemIndexOffset()
        return headerSize + if (footerViewEnabled()) 1 else 0
    }

    /**
     * Gets the layout used to render each instance of an item.
     */
    protected fun getItemLayoutResourceId(): Int {
        return this.itemLayoutResourceId
    }

    /**
     * Header takes position 0. The top margin takes position 0 when there is no header, and
     * position 1 when there is one. The footer is always the last row.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = VIEW_TYPE_DEFAULT
        if (headerViewEnabled() && position == 0) {
            viewType = VIEW_TYPE_HEADER
        } else if (topMarginViewEnabled() && !headerViewEnabled() && position == 0) {
            viewType = VIEW_TYPE_TOP_MARGIN
        } else if (topMarginViewEnabled() && headerViewEnabled() && position == 1) {
            viewType = VIEW_TYPE_TOP_MARGIN
        } else if (footerViewEnabled() && position == this.getItemCount() - 1) {
            viewType = VIEW_TYPE_FOOTER
        }
        return viewType
    }

    /**
     * Get this adapter's item click listener.
     */
    protected fun getOnItemClickListener(): OnClickListener? {
        return this.onItemClickListener
    }

    /**
     * Gets the index in the items list of the provided item object
     *
     * @param object the object to find within the items list
     * @return the index of the object within the items list, or -1 if the object does not exist.
     */
    fun getPosition(`object`: T): Int {
        val items = this.items ?: return -1
        return items.indexOf(`object`)
    }

    /**
     * Override to provide logic within [.getItemCount] that determines if the items list contains an
     * additional view as a footer.
     * If this is enabled, it is up to the implementer to create and handle types of the additional view by overriding [.onCreateViewHolder]
     *
     * @return true if there should be an additional view at the end of the items list
     */
    protected open fun footerViewEnabled(): Boolean {
        return false
    }

    /**
     * Override to provide logic within [.getItemCount] that determines if the items list contains an additional
     * view as a header. If this is enabled, it is up to the implementer to create and handle types of the additional view by overriding
     * [.onCreateViewHolder]
     *
     * @return true if there should be an additional view at the start of the items list
     */
    protected open fun headerViewEnabled(): Boolean {
        // A header whose style is NONE counts as absent, so it takes no row and adds no offset.
        return header != null && header!!.getStyle() != HeaderStyle.NONE
    }

    /**
     * Get the index offset for items, due to header or top margin.
     */
    protected open fun itemIndexOffset(): Int {
        var offset = 0
        if (headerViewEnabled()) {
            offset++
        }
        // additionally check for top margin
        if (topMarginViewEnabled()) {
            offset++
        }
        return offset
    }

    /**
     * With an empty list the cast passes null as T, and subclasses must accept a null dataObject.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            val headerView = holder.itemView
            bindHeaderView(headerView, this.header)
        } else if (holder is TopMarginViewHolder) {
            val topMarginView = holder.itemView
            bindTopMarginView(topMarginView)
        } else if (holder is FooterViewHolder) {
            val footerView = holder.itemView
            bindFooterView(footerView)
        } else {
            // Positions below the offset belong to the header or margin rows, so they are never
            // mapped into the items list.
            if (position >= itemIndexOffset()) {
                val positionForObjectList = position - itemIndexOffset()
                bindItemView(positionForObjectList, holder, (if ((items?.size ?: 0) > 0) items?.get(positionForObjectList) else null) as T)
            }
        }
    }

    /**
     * Creates the view holder for the given view type.
     *
     * @param parent the ViewGroup in which the allocated view will be attached to
     * @param viewType integer that ascribes to the view type, which represent either a default view (VIEW_TYPE_DEFAULT), one to use as
     * a header (VIEW_TYPE_HEADER) or one to use as a footer (VIEW_TYPE_FOOTER).
     * @return a new `ViewHolder` appropriately configured for the view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every type other than header, margin and footer becomes an ItemViewHolder, so subclasses
        // that return custom types from getItemViewType still get item views.
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                val style = header?.getStyle() ?: HeaderStyle.NONE
                return HeaderViewHolder(createHeaderView(parent, style))
            }

            VIEW_TYPE_TOP_MARGIN -> {
                return TopMarginViewHolder(createTopMarginView(parent))
            }

            VIEW_TYPE_FOOTER -> {
                return FooterViewHolder(createFooterView(parent))
            }

            else -> return ItemViewHolder(createItemView(parent, viewType))
        }
    }

    /**
     * Remove an object from the list
     *
     * @param object the object to remove from the list
     */
    open fun removeItem(`object`: T) {
        var index = -1
        val items = this.items
        if (items != null) {
            index = items.indexOf(`object`)
        }

        if (index >= 0 && this.items != null) {
            // The list is copied before removal, so the caller's list is never modified. The
            // change is announced as a single removal instead of a full refresh.
            val newList: MutableList<T> = java.util.ArrayList<T>(this.items!!)
            newList.removeAt(index)
            this.setItems(newList, false)
            // The index passed here is the list index shifted by itemIndexOffset(), so it
            // accounts for header or top margin rows.
            notifyItemRemoved(index + itemIndexOffset())
        }
    }

    /**
     * Set the header.
     *
     * @param header the Header instance to set
     */
    fun setHeader(header: Header?) {
        this.header = header
    }

    /**
     * Override to provide logic within [.getItemCount] that determines if the items list contains an additional
     * view as a top margin. If this is enabled, it is up to the implementer to create and handle types of the additional view by
     * overriding [.onCreateViewHolder]
     *
     * @return true if there should be an additional view at the start of the items list
     */
    protected open fun topMarginViewEnabled(): Boolean {
        return false
    }

    /**
     * These type values are shared with subclasses, and new custom types must avoid 0 to 3.
     */
    companion object {
        const val VIEW_TYPE_DEFAULT: Int = 0
        const val VIEW_TYPE_HEADER: Int = 1
        const val VIEW_TYPE_TOP_MARGIN: Int = 2
        const val VIEW_TYPE_FOOTER: Int = 3
    }
}
