package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts a NoteFragment (the note editor), which drives this host's title and navigation icon.
 */
public class NoteActivity extends FragmentHostActivity {
}
