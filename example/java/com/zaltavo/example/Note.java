package com.zaltavo.example;

/**
 * A note of the example app, mapped by res/raw/notes_orm.jdx.
 */
public class Note {
    public int noteId;
    public String text;

    public Note() {
    }

    public Note(int noteId, String text) {
        this.noteId = noteId;
        this.text = text;
    }
}
