/*
 * A table-of-contents entry, of which the contents dialog needs only the label text.
 */
package com.evdarix.old.reader;

public interface NavPoint
{


    public String getLabelText();


}
