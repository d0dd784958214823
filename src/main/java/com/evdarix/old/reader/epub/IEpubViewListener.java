/*
 * Callbacks for font size, reading position and chapter changes from EpubViewBase.
 */
package com.evdarix.old.reader.epub;

public interface IEpubViewListener {
    void onChangeFontSize(float fontSize);

    void onChangePosition(int position);

    void onChangeChapter(int itemIndex);
}
