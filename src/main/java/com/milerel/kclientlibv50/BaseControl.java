package com.milerel.kclientlibv50;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * A control of a form: its place for each mode (bounds, indexed by dialog.modeIndex), its look,
 * its value, and the view it puts on the form between attachView and detachView. The setters
 * store their values while there is no view, and apply them to the view when there is one.
 */
@SuppressWarnings("deprecation")
public abstract class BaseControl {

    /** Lays the form out again after a control changed its size or visibility. */
    public interface LayoutRefresher {
        void refresh();
    }

    CMyFormDlg dialog;
    /** The control's id in the project; scripts and events name it by this. */
    int recordId;
    /** The kind of control: 13 a grid, 3 a check box. */
    int typeCode, kindCode;
    RectBounds[] bounds;
    String name = "", caption = "", tag = "", title = "", text = "";
    /** Colours written "RRRGGGBBB"; a negative number is none. */
    String color = "-1", textColor = "000000000", backgroundColor = "-1";
    String value = "";
    String fontName = "", fontFace = "";
    int[] fontSizes = new int[2];
    int fontStyle, captionStyle;
    Alignment alignment = Alignment.CENTER_LEFT;
    DisplayStyle style = DisplayStyle.STANDARD, displayStyle = DisplayStyle.STANDARD;
    boolean awaitingFirst, compact, interactive = true, enabled = true;
    int viewId, id;
    /** The event ids fired when the value changes: a global one below 1000, a form one below 100; -1 for none. */
    int globalEventId = -1, localEventId = -1;
    LayoutRefresher layoutRefresher = new LayoutRefresher() {
        public void refresh() {
            View view = getView();
            if (view != null) {
                view.requestLayout();
            }
        }
    };

    public abstract void setX(int value);

    public abstract void setY(int value);

    public abstract void setWidth(int value);

    public abstract void setHeight(int value);

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setVisible(boolean value);

    /** Puts the control's view on parent at position; reuses view when it is given. */
    public abstract boolean attachView(AbsoluteLayout parent, int position, Context context, View view);

    public abstract boolean detachView();

    public abstract View getView();

    public void setAlignment(Alignment value) {
        alignment = value;
    }

    public void setCaption(String value) {
        caption = value;
    }

    public void setTag(String value) {
        tag = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setText(String value) {
        text = value;
    }

    public String getText() {
        return text;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueString() {
        return value;
    }

    public int getDefaultValue() {
        return 0;
    }

    /** The control's options, a list of event codes such as "X1;X6". */
    public void setOptions(String value) {
    }

    /** The events the control fires, a list of codes such as "X8;X9". */
    public void parseEvents(String value) {
    }

    public int getRowCount() {
        return 0;
    }

    /** Applies the place and size of the current mode to the view. */
    public void applyLayout() {
        refreshLayout();
    }

    public void refreshLayout() {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void setColor(String value) {
        color = value;
    }

    public void setBackground(String value) {
        backgroundColor = value;
    }

    public void setTextColor(String value) {
        textColor = value;
    }

    public void setStyle(DisplayStyle value) {
        style = value;
    }

    public void setPaddingMode(DisplayStyle value) {
        displayStyle = value;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setFontName(String value) {
        fontName = value;
    }

    public void setFontFace(String value) {
        fontFace = value;
    }

    public void setCaptionStyle(int value) {
        captionStyle = value;
    }

    public void applyTextStyle() {
    }

    public void requestFocus() {
    }

    /** The view's padding on each side, in pixels; 0 without a view. */
    public void measurePadding(CommandSpec left, CommandSpec top, CommandSpec right, CommandSpec bottom) {
        View view = getView();
        left.value = view == null ? 0 : view.getPaddingLeft();
        top.value = view == null ? 0 : view.getPaddingTop();
        right.value = view == null ? 0 : view.getPaddingRight();
        bottom.value = view == null ? 0 : view.getPaddingBottom();
    }
}
