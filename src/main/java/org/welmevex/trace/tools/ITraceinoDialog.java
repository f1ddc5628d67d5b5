/*
 * The open and close calls shared by the dialogs and the delayed loading proxy.
 */
package org.welmevex.trace.tools;

public interface ITraceinoDialog {

	int open();

	boolean close();

}
