package net.ralsania.datatable.manager.local.define;

import java.util.Objects;

import net.ralsania.cdisc.define.DefineXmlBuilder;

/**
 * One define-scoped Define-XML to-do note, attached to an element by kind and OID.
 *
 * @param kind the element kind the note is attached to
 * @param oid the target element OID; empty targets the document ({@code def:MetaDataVersion})
 * @param text the note content
 */
public record DefineTodo(DefineXmlBuilder.NoteKind kind, String oid, String text) {

    /** The def:MetaDataVersion target OID the document notes are keyed on. */
    static final String DOCUMENT = "";

    /**
     * Null parts are rejected, but an empty oid is allowed because it marks a document note.
     */
    public DefineTodo {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(oid, "oid");
        Objects.requireNonNull(text, "text");
    }

    /** A note on the document, i.e. def:MetaDataVersion. */
    public static DefineTodo document(String aText) {
        return new DefineTodo(DefineXmlBuilder.NoteKind.METADATA_VERSION, DOCUMENT, aText);
    }

    /** A note on a def:ItemGroupDef (a dataset/leaf). */
    public static DefineTodo itemGroup(String aOid, String aText) {
        return new DefineTodo(DefineXmlBuilder.NoteKind.ITEM_GROUP_DEF, aOid, aText);
    }

    /** A note on a def:ItemDef (a variable or value-level item). */
    public static DefineTodo itemDef(String aOid, String aText) {
        return new DefineTodo(DefineXmlBuilder.NoteKind.ITEM_DEF, aOid, aText);
    }

    /** A note on a def:CodeList. */
    public static DefineTodo codeList(String aOid, String aText) {
        return new DefineTodo(DefineXmlBuilder.NoteKind.CODE_LIST, aOid, aText);
    }

    /**
     * The key this note is stored under: kind and target in one unit.
     */
    DefineXmlBuilder.NoteKey key() {
        // Two notes with the same kind and OID share one key.
        return new DefineXmlBuilder.NoteKey(this.kind, this.oid);
    }

    /**
     * The worklist line of this note: the target ("define.xml" for a document note, the OID
     * otherwise), colon, and the note text as given by {@link DefineXmlBuilder#todoText}.
     */
    String bullet() {
        // Every METADATA_VERSION note is listed under "define.xml", whatever its OID; build adds
        // such notes both with the MetaDataVersion OID and with the empty DOCUMENT OID.
        String where = this.kind == DefineXmlBuilder.NoteKind.METADATA_VERSION
                ? "define.xml" : this.oid;
        return where + ": " + DefineXmlBuilder.todoText(this.text);
    }
}
