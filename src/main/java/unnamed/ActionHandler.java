package unnamed;

/**
 * What a dialog calls on the object that handles its input. ActionHandler2 implements it; a dialog
 * keeps one and passes itself with the event.
 */
public interface ActionHandler {

	/**
	 * Handles one event of ctx, a dialog of kind ctx.kind(): mode 0 is a press on ctx.nextWidget(),
	 * 1 back or close, 4 and 5 a move of the selection, 29 to 32 the soft keys, 51 the other fire
	 * key; other values are codes posted to the dialog (50 refresh, 51 from a child, ...).
	 */
	void applyAction(Dialog ctx, int mode);

	/** Handles an event the dialog's kind has no use for: the dialog is done with. */
	void skipAction(Dialog ctx);
}
