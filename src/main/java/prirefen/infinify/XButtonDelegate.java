/*
 * Receives sound, message and pop-over callbacks from XButtons.
 */
package prirefen.infinify;

public interface XButtonDelegate {
	void playSound();
	void sendMessage(XButton xButton);
	/**
	 * A return of 0 lets the button open its pop-over.
	 */
	int popOverClick(XButton xButton);
}
