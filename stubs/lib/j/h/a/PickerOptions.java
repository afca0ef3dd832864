/*
 * Stand-in for the file-picker library: the options of a request.
 */
package j.h.a;

import java.io.Serializable;

public final class PickerOptions implements Serializable {
    /** The allowed extensions, without the dot; null allows all. */
    public String[] a_4;
    /** The request code. */
    public int g;
    boolean filesOnly;
    int order;
}
