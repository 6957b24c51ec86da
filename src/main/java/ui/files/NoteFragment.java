package ui.files;

/**
 * The online note editor that BrowserFragment's "create note" opens. ShareState already is that
 * editor (create mode: "item_parent_id" and "allTitles"; edit mode: "item_id", "title", "body"),
 * so this is ShareState under the name BrowserFragment uses.
 */
public class NoteFragment extends ShareState {

    public static NoteFragment newInstance() {
        return new NoteFragment();
    }
}
