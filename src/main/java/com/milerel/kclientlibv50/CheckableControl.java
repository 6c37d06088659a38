/*
 * Backs a checkable on-screen control with an Android CompoundButton. The button is a plain
 * checkbox that can show images, a toggle button, or a switch wrapped in a container, chosen by
 * buttonType when attachView builds the view. While detached, properties such as bounds, text,
 * value, colors and images live only in fields. Setters like setText, setValue and setWidth store
 * their field and, when button is non-null, also push it to the view; attachView replays them
 * after creating or reusing the view. Geometry is kept in two slots, picked by dialog.modeIndex,
 * and converted with dialog.toPixels. Checked changes raise form events through fireChange, and X8
 * or X9 events except while setValue or setCheckedValue change the state.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Suppresses deprecation warnings for AbsoluteLayout, its LayoutParams and the
 * BitmapDrawable(String) constructor used in attachView.
 */
@SuppressWarnings("deprecation")
public class CheckableControl extends BaseControl
{
	/**
	 * attachView builds a ToggleButton for TOGGLE and a SwitchButton inside a SwitchContainer for
	 * SWITCH. Any other value, UNDEFINED included, gets an ImageCheckBox, so UNDEFINED and NORMAL
	 * behave the same in this class.
	 */
	public enum ButtonType
	{UNDEFINED,NORMAL,TOGGLE,SWITCH}
	
    /**
     * All four event flags start true, but parseEvents sets them all to false before reading its
     * list. attachView installs the focus and checked-change listeners only when the matching
     * flags call for them.
     */
    boolean focusInEvent = true;
    boolean focusOutEvent = true;
    
    boolean checkedEvent = true;
    boolean uncheckedEvent = true;

    /**
     * setImages clears this when either resolved path is empty, and attachView clears it when
     * loading the bitmaps fails. After a new checkbox is attached, it stays true only if both
     * drawables were built.
     */
    boolean hasImages = false;
    String checkedImagePath = "";
    String uncheckedImagePath = "";

    /**
     * When true, updatePadding places the images inside the box held in the value arrays below.
     * When false, it sizes the image to the control's height and puts it at one side.
     */
    boolean imageInset = false;
    /**
     * Values 3 and 4 make updatePadding fit each image into its box while keeping its aspect
     * ratio. Value 1 together with imageInset makes attachView draw the bitmaps unscaled from the
     * top-left corner.
     */
    int imageScaleMode = 3; 
    boolean iconOnRight = false;
    
    // Index 0 holds the normal values, index 1 the scaled values.
    int[] leftValues = new int[2];
    int[] topValues = new int[2];
    int[] widthValues = new int[2];
    int[] heightValues = new int[2];
    /**
     * leftOffsets also sets where the caption starts in inset mode: updatePadding gives a compound
     * drawable padding of leftOffset minus the control width.
     */
    int[] leftOffsets = new int[2];
    int[] topOffsets = new int[2];
    /**
     * In updatePadding these are added to leftOffsets and topOffsets to get the distance from the
     * control's right and bottom edges to the text area.
     */
    int[] rightInsets = new int[2];
    int[] bottomInsets = new int[2];    
    
    /**
     * Set to true around programmatic setChecked calls so the checked-change listener skips the X8
     * and X9 events. When the listener finds it set, it clears it.
     */
    AtomicBoolean suppressListener = new AtomicBoolean(false);

    /**
     * Null whenever the control is detached. Setters check it to decide whether to touch the view,
     * and detachView sets it back to null.
     */
    public CompoundButton button = null;
	ButtonType buttonType = ButtonType.NORMAL;	
	/**
	 * Created or reused only for SWITCH. getView returns it in place of button, so layout params
	 * and visibility act on the container and not on the inner switch.
	 */
	SwitchContainer switchContainer = null;
	
    /**
     * Passed to setTextOn and setTextOff only when attachView creates a toggle or switch, so
     * changing these later does not update an existing view.
     */
    String onLabel = "On";
    String offLabel = "Off";
    
    /**
     * Creates the control with empty bounds for both the normal and
     * the scaled layout.
     */
    public CheckableControl()
    {
        super();
        typeCode = 3;
        kindCode = 0;
        // Slot 0 holds the normal bounds and slot 1 the scaled bounds. Every accessor picks one by
        // dialog.modeIndex.
        bounds = new RectBounds[2];
        bounds[0] = new RectBounds();
        bounds[1] = new RectBounds();
        // Starts empty rather than null.
        caption = "";
    }
    
    /**
     * Sets the height of the control (rescaling if need be).
     * @param height        height to set
     */
    @Override
    public void setHeight(int height)
    {
        int our_height = height;
        // Only the scaled slot in run mode 2 is rescaled. Otherwise the value is stored as given
        // in the slot for the current modeIndex.
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            our_height = dialog.scaleVertical(height);
        bounds[dialog.modeIndex].setHeight(our_height);
        if (button != null)
        {            
            // Only the view's existing layout params are edited, so this needs getView to already
            // sit in an AbsoluteLayout. For a switch the height goes to the container. toPixels
            // takes 2 for vertical amounts and 1 for horizontal ones throughout this class.
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
            params.height = dialog.toPixels(our_height, 2);
            getView().setLayoutParams(params);
        }
    }
    
    /**
     * Sets the text alignment of the label
     * @param align      alignment to set
     */
    @Override
    public void setAlignment(Alignment align)
    {    	
        // The alignment is always stored. Toggle and switch views are left with the gravity they
        // already have.
        alignment = align;
        if (button != null)
        {
        	if (buttonType != ButtonType.TOGGLE && buttonType != ButtonType.SWITCH)
        	{
	        	// Only the horizontal part of the alignment is used here and the text is always
	        	// centered vertically; for example, TOP_RIGHT becomes RIGHT with CENTER_VERTICAL.
	        	// In image inset mode, updatePadding later applies both axes.
	        	if (align == Alignment.CENTER || align == Alignment.TOP_CENTER || align == Alignment.BOTTOM_CENTER)
		            button.setGravity(Gravity.CENTER); 
		        else if (align == Alignment.CENTER_RIGHT || align == Alignment.TOP_RIGHT || align == Alignment.BOTTOM_RIGHT)
		            button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); // align right
		        else
		            button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // align left
        	}
        }
    }
    
    /**
     * Sets the label's font color.
     * @param  textColor    color to set
     */
    @Override
    public void setTextColor(String textColor) 
    {
        this.textColor = textColor;
        if (button != null)
            button.setTextColor(CUtil.toTextColor(textColor, dialog.env));
    }
    
    /**
     * Sets the state of the control.
     * @param newVal        numeric or boolean text; 0, empty, FALSE or NO unchecks
     */
    @Override
    public void setValue(String newVal) 
    {
        // The raw text is kept as given. getValueString returns it only while detached; once a
        // button exists it reports 1 or 0 instead.
        this.value = newVal;
        // Upper-casing and removing spaces makes " no " and "No" both read as NO. A null newVal
        // throws here, before anything else changes.
        String inst = newVal.toUpperCase().replace(" ","");
        boolean chk = true; // default
        // Numeric text is checked when nonzero: "2.5" checks and "0" unchecks. Of the other
        // strings, only empty, FALSE and NO uncheck, so "abc" leaves the default of checked.
        if (CUtil.isNumeric(inst, inst.length())) 
            chk = (CUtil.StringToDouble(inst) != 0);
        else if (inst.equals("") || inst.equals("FALSE") || inst.equals("NO"))
            chk = false;
        if (button != null)
        {
            // A final copy is needed because the anonymous UiAction captures it.
            final boolean newstate = chk;
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction() {
                @Override
                public void run()
                {
                    // The flag stops the checked-change listener from sending X8 or X9 for this
                    // programmatic change. It is reset right after setChecked returns.
                    suppressListener.set(true);
                    button.setChecked(newstate);
                    suppressListener.set(false);
                }});
        }
        // Runs whether or not a button exists. While detached, getValueString hands fireChange the
        // raw stored value.
        fireChange(false);
    }

    /**
     * Sets the width of the control (rescaling if need be).
     * @param  width    width to set
     */
    @Override
    public void setWidth(int width) 
    {
        int our_width = width;
        // Same rule as setHeight: only the scaled slot in run mode 2 is rescaled, here with the
        // horizontal scale.
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            our_width = dialog.scaleHorizontal(our_width);
        bounds[dialog.modeIndex].setWidth(our_width);
        if (button != null)
        {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
            params.width = dialog.toPixels(our_width, 1);
            getView().setLayoutParams(params);
        }
    }

    /**
     * Sets the X location of the control (rescaling if need be).
     * @param  x      x-location to set
     */
    @Override
    public void setX(int x) 
    {
        int our_x = x ;
        // Horizontal position, so the horizontal scale and toPixels axis 1 apply.
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            our_x = dialog.scaleHorizontal(our_x);
        bounds[dialog.modeIndex].setX(our_x);
        if (button != null)
        {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
            params.x = dialog.toPixels(our_x, 1);
            getView().setLayoutParams(params);
        }        
    }

    /**
     * Sets the Y location of the control (rescaling if need be).
     * @param  y      y-location to set
     */
    @Override
    public void setY(int y) 
    {
        int our_y = y ;
        // Vertical position, so the vertical scale and toPixels axis 2 apply.
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            our_y = dialog.scaleVertical(our_y);
        bounds[dialog.modeIndex].setY(our_y);
        if (button != null)
        {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
            params.y = dialog.toPixels(our_y, 2);
            getView().setLayoutParams(params);
        }
    }
    
    /**
     * Applies the font attributes (from the protected font fields)
     * to the label.
     */
    @Override
    public void applyTextStyle()
    {
        if (button != null)
        {
            // The font size is taken from the slot for the current modeIndex, so the normal and
            // scaled layouts can use different sizes.
            CUtil.applyFont(dialog, button, fontName, fontSizes[dialog.modeIndex], fontStyle, dialog.env);
            
            if (this.buttonType == ButtonType.SWITCH)
            {
            	// Maps fontStyle codes to Typeface flags. Codes 1, 4, 5 and 6 add BOLD, and 3, 4,
            	// 6 and 7 add ITALIC. So 4 gives BOLD and ITALIC, 5 gives BOLD only, and 2 gives
            	// neither.
            	int newFontStyle = 0;            	
            	if (this.fontStyle == 1 || this.fontStyle == 4 || this.fontStyle == 5 || this.fontStyle == 6)
            		newFontStyle |= Typeface.BOLD;
            	
            	if (this.fontStyle == 3 || this.fontStyle == 4 || this.fontStyle == 6 || this.fontStyle == 7) 
            		newFontStyle |= Typeface.ITALIC;
            	
 	       	 	// The switch's on/off text gets the same typeface along with the derived style
 	       	 	// flags. The cast holds because SWITCH always builds a SwitchButton.
 	       	 	Typeface tf = CUtil.getTypeface(this.fontName, this.fontStyle, dialog.env);
 	       	 	((SwitchButton)button).setSwitchTypeface(tf, newFontStyle);
            }
        }
    }

    /**
     * Controls the visibility of the control.
     * @param visible       true for visible
     */
    @Override
    public void setVisible(boolean visible) 
    {
        // Visibility is not stored in a field, so a call made while detached is lost and is not
        // replayed by attachView.
        if (getView() != null)
        {
            // INVISIBLE, unlike GONE, keeps the control's space in the layout.
            getView().setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
            layoutRefresher.refresh();
        }
    }
    
    /**
     * Sets the images and extra formatting for this control
     * @param hasImages         true for images, false otherwise
     * @param checkedImage      path for checked image
     * @param uncheckedImage    path for unchecked image
     * @param onRight           true to show the image right of the text
     */
    public void setImages(boolean hasImages, String checkedImage, String uncheckedImage, boolean onRight) 
    {
        // attachView loads bitmaps only if hasImages is already true, so this must run before
        // attachView for the images to show.
        this.hasImages = hasImages;
        // A bare file name is joined to CDadosCarregados.basePath with a backslash and passed
        // through fixPath. A value with either kind of separator is used as given.
        if (checkedImage.indexOf('/') >= 0 || checkedImage.indexOf('\\') >= 0)
            this.checkedImagePath = checkedImage;
        else
            this.checkedImagePath = CUtil.fixPath(CDadosCarregados.basePath + "\\" + checkedImage);
        // Both forms are then passed through PathResolver.
        checkedImagePath = PathResolver.resolve(checkedImagePath, dialog.env);

        if (uncheckedImage.indexOf('/') >= 0 || uncheckedImage.indexOf('\\') >= 0)
            this.uncheckedImagePath = uncheckedImage;
        else
            this.uncheckedImagePath = CUtil.fixPath(CDadosCarregados.basePath + "\\" + uncheckedImage);            
        uncheckedImagePath = PathResolver.resolve(uncheckedImagePath, dialog.env);
        // An empty resolved path on either side turns images off, even when the caller asked for
        // them.
        if (uncheckedImagePath.equals("") || checkedImagePath.equals(""))
        	this.hasImages = false;
        // Only used when imageInset is false, where it decides which side the image goes on.
        this.iconOnRight = onRight;
    }

    /**
     * Stores the image position and inset values. The scaled values are
     * derived from the normal ones, taken as given or copied, depending on
     * the run mode.
     * @param inIconInset   true if the image is placed using these values
     */
    void storeLayoutValues(
                           boolean inIconInset, 
                           // For slot=normal
                           int inNormalLeft, int inNormalTop, int inNormalWidth, int inNormalHeight,
                           int inNormalLeftOff, int inNormalTopOff,
                           int inNormalRightIns, int inNormalBottomIns,
                           // For slot=scaled
                           int inScaledLeft, int inScaledTop, int inScaledWidth, int inScaledHeight,
                           int inScaledLeftOff, int inScaledTopOff,
                           int inScaledRightIns, int inScaledBottomIns)
    {
        // Slot 0 always takes the normal arguments. Slot 1 depends on the run mode, and the scaled
        // arguments are read only in run mode 3.
        this.imageInset = inIconInset;
        leftValues[0] = inNormalLeft;
        topValues[0] = inNormalTop; 
        widthValues[0] = inNormalWidth;
        heightValues[0] = inNormalHeight;
        leftOffsets[0] = inNormalLeftOff;
        topOffsets[0] = inNormalTopOff;
        rightInsets[0] = inNormalRightIns;
        bottomInsets[0] = inNormalBottomIns;
        // In run modes 1 and 2 the scaled slot is derived from the normal values, horizontal ones
        // with scaleHorizontal and vertical ones with scaleVertical.
        if (CDadosCarregados.runMode == 2 || CDadosCarregados.runMode == 1)
        {
            leftValues[1] = dialog.scaleHorizontal(inNormalLeft);
            topValues[1] = dialog.scaleVertical(inNormalTop); 
            widthValues[1] = dialog.scaleHorizontal(inNormalWidth);
            heightValues[1] = dialog.scaleVertical(inNormalHeight);
            leftOffsets[1] = dialog.scaleHorizontal(inNormalLeftOff);
            topOffsets[1] = dialog.scaleVertical(inNormalTopOff);
            rightInsets[1] = dialog.scaleHorizontal(inNormalRightIns);
            bottomInsets[1] = dialog.scaleVertical(inNormalBottomIns);
        }
        else if (CDadosCarregados.runMode == 3)
        {
            leftValues[1] = inScaledLeft;
            topValues[1] = inScaledTop; 
            widthValues[1] = inScaledWidth;
            heightValues[1] = inScaledHeight;
            leftOffsets[1] = inScaledLeftOff;
            topOffsets[1] = inScaledTopOff;
            rightInsets[1] = inScaledRightIns;
            bottomInsets[1] = inScaledBottomIns;
        }
        else
        {
            leftValues[1] = inNormalLeft;
            topValues[1] = inNormalTop; 
            widthValues[1] = inNormalWidth;
            heightValues[1] = inNormalHeight;
            leftOffsets[1] = inNormalLeftOff;
            topOffsets[1] = inNormalTopOff;
            rightInsets[1] = inNormalRightIns;
            bottomInsets[1] = inNormalBottomIns;
        }
    }
    
    /**
     * Sets the button's padding from imageInset, hasImages and displayStyle, then rebuilds and
     * places the image drawables. attachView, refreshLayout and setPaddingMode call it once bounds
     * and layout params are current. It does nothing while detached.
     */
    void updatePadding()
    {

        if (button != null)
        {
            // The whole control size in pixels for the current slot. Both values are used as the
            // reference for right and bottom insets below.
            int tot_w = dialog.toPixels(bounds[dialog.modeIndex].getWidth(), 1);
            int tot_h = dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2);
            if (imageInset)
            {
                // The padding turns the text area into a box. For example, with a control 200px
                // wide and leftOffset plus rightInset equal to 150px, the right padding is 50px,
                // so the text area ends 150px from the left.
                int r = dialog.toPixels(leftOffsets[dialog.modeIndex] + rightInsets[dialog.modeIndex], 1);
                int b = dialog.toPixels(topOffsets[dialog.modeIndex] + bottomInsets[dialog.modeIndex], 2);
                // The left padding stays 0 because the text's start is set later through the
                // compound drawable padding.
                button.setPadding(0, dialog.toPixels(topOffsets[dialog.modeIndex], 2), tot_w - r, tot_h - b);
            }
            else if (!hasImages)
            {
                button.setPadding(0, 0, 0, 0);
            }
            else if (displayStyle == DisplayStyle.CUSTOM)
            {
                CommandSpec pleft = new CommandSpec(0);
                CommandSpec ptop = new CommandSpec(0);
                CommandSpec pright = new CommandSpec(0);
                CommandSpec pbottom = new CommandSpec(0);
                // measurePadding fills the four holders. Each positive result is then widened:
                // left by 2 and the rest by 1, so a left of 4 becomes 6. A zero stays 0.
                measurePadding(pleft, ptop, pright, pbottom);
                if (pleft.value > 0)
                    pleft.value += 2;
                if (ptop.value > 0)
                    ptop.value += 1;
                if (pright.value > 0)
                    pright.value += 1;
                if (pbottom.value > 0)
                    pbottom.value += 1;
                button.setPadding(pleft.value, ptop.value, pright.value, pbottom.value);                 
            }
            else if (displayStyle == DisplayStyle.STANDARD)
            {
                // The STANDARD style gets 1px on every side. Other styles fall through to zero
                // padding.
                button.setPadding(1, 1, 1, 1); 
            }
            else 
            {
                button.setPadding(0, 0, 0, 0); 
            }
            if (hasImages)
            {
            	// button is cast to ImageCheckBox here.
            	ImageCheckBox icb = (ImageCheckBox)button;            	
                // A null stateDrawable means attachView did not build images, so the default look
                // stays.
                if (icb.stateDrawable != null)
                {
                    if (imageInset)
                    {   
                        // This stuff takes into account different scale modes.
                        int inset_x = dialog.toPixels(leftValues[dialog.modeIndex], 1);
                        int inset_y = dialog.toPixels(topValues[dialog.modeIndex], 2);
                        int orig_w = dialog.toPixels(widthValues[dialog.modeIndex], 1);
                        int orig_h = dialog.toPixels(heightValues[dialog.modeIndex], 2);
                        int scaled_w = orig_w;
                        int scaled_h = orig_h;
                        // Worked example for a 100x40px box. An aspect of 2 gives scaled_w 80, so
                        // the image is centered with 10px added to inset_x. An aspect of 4 gives
                        // 160, which is too wide: scaled_h becomes 100/160*40 = 25, inset_y grows
                        // by 7 and the width is clamped to 100.
                        if (this.imageScaleMode == 3 || this.imageScaleMode == 4)
                        {
                            scaled_w = (int)(icb.uncheckedAspect*(double)scaled_h);                            
                            if (scaled_w < orig_w)
                            {
                                int xw = (orig_w - scaled_w) / 2;
                                inset_x +=  xw;                                
                            }
                            else if (scaled_w > orig_w)
                            {
                                scaled_h = (int)(((double)orig_w/(double)scaled_w)*(double)scaled_h);
                                int xh = (orig_h - scaled_h) / 2; 
                                inset_y += xh;                                
                                scaled_w = orig_w;
                            }
                        }
                        // r and b are the image's right and bottom edges in control pixels. The
                        // InsetDrawable receives the remaining gap to tot_w and tot_h, so it spans
                        // the whole control but paints only inside the box.
                        int r = inset_x + scaled_w;
                        int b = inset_y + scaled_h;
                        InsetDrawable uncheckedInset = new InsetDrawable(icb.uncheckedImage, inset_x, inset_y, tot_w - r, tot_h - b);
                        
                        // The checked image is fitted the same way but with its own aspect ratio,
                        // so the two states can have different boxes.
                        inset_x = dialog.toPixels(leftValues[dialog.modeIndex], 1);
                        inset_y = dialog.toPixels(topValues[dialog.modeIndex], 2);
                        orig_w = dialog.toPixels(widthValues[dialog.modeIndex], 1);
                        orig_h = dialog.toPixels(heightValues[dialog.modeIndex], 2);
                        scaled_w = orig_w;
                        scaled_h = orig_h;                        
                        if (this.imageScaleMode == 3 || this.imageScaleMode == 4)
                        {                            
                            scaled_w = (int)(icb.checkedAspect*(double)scaled_h);                            
                            if (scaled_w < orig_w)
                            {
                                int xw = (orig_w - scaled_w) / 2;
                                inset_x +=  xw;
                                orig_w = scaled_w; // keeps the right/bottom insets consistent
                            }
                            else if (scaled_w > orig_w)
                            {
                                scaled_h = (int)(((double)orig_w/(double)scaled_w)*(double)scaled_h);
                                int xh = (orig_h - scaled_h) / 2; 
                                inset_y += xh;
                                orig_h = scaled_h;
                                scaled_w = orig_w;
                            }
                        }
                        int r2 = inset_x + orig_w;
                        int b2 = inset_y + orig_h;     
                        InsetDrawable checkedInset = new InsetDrawable(icb.checkedImage, inset_x, inset_y, tot_w - r2, tot_h - b2);
                        // Replaces the drawable built in attachView. It reuses the checkedState
                        // and uncheckedState arrays that attachView created in its inset branch.
                        icb.stateDrawable = new StateListDrawable();
                        icb.stateDrawable.addState(icb.checkedState, checkedInset);
                        icb.stateDrawable.addState(icb.uncheckedState, uncheckedInset);
                        // Shifts the drawable by half the gap between top and bottom padding, so
                        // it lines up with the whole control rather than with the padded area it
                        // is centered in. For example, 20px top and 6px bottom padding give a 7px
                        // shift.
                        int offset = (button.getPaddingTop() - button.getPaddingBottom()) / 2;
                        icb.stateDrawable.setBounds(0, -offset, tot_w, tot_h - offset);
                        button.setCompoundDrawablePadding(-r);
                        // The drawable is tot_w wide, so a padding of leftOffset minus tot_w pulls
                        // the text back to start at leftOffset. For example, with tot_w 200 and a
                        // leftOffset of 40px the padding is -160.
                        button.setCompoundDrawablePadding(dialog.toPixels(leftOffsets[dialog.modeIndex], 1) - tot_w);
                        button.setCompoundDrawables(icb.stateDrawable, null, null, null);
                        
                        // Unlike setAlignment, inset mode applies both the vertical and horizontal
                        // parts of the alignment.
                        if (alignment == Alignment.TOP_LEFT)
                            button.setGravity(Gravity.TOP | Gravity.LEFT);
                        else if (alignment == Alignment.TOP_CENTER)
                            button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);                                
                        else if (alignment == Alignment.TOP_RIGHT)
                            button.setGravity(Gravity.TOP | Gravity.RIGHT);
                        else if (alignment == Alignment.CENTER_LEFT)
                            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        else if (alignment == Alignment.CENTER)
                            button.setGravity(Gravity.CENTER);
                        else if (alignment == Alignment.CENTER_RIGHT)
                            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        else if (alignment == Alignment.BOTTOM_LEFT)
                            button.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                        else if (alignment == Alignment.BOTTOM_CENTER)
                            button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        else if (alignment == Alignment.BOTTOM_RIGHT)
                            button.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    }                 
                    else // image fills the control's height
                    {
                        // The image takes the full control height and a width from checkedAspect.
                        // For example, 30px high at aspect 1.5 gives 45x30. The unchecked image is
                        // drawn in the same bounds.
                        int scaled_w = (int)(((double)dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2))*icb.checkedAspect); 
                        int scaled_h = dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2);
                        icb.stateDrawable.setBounds(0, 0, scaled_w, scaled_h);
                        if (iconOnRight)
                        {
                        	// Overwrites the stored alignment, so a later setAlignment call or a
                        	// re-attach sees CENTER_RIGHT, or CENTER_LEFT on the other branch.
                        	alignment = Alignment.CENTER_RIGHT;
                        	button.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        	button.setCompoundDrawables(null, null, icb.stateDrawable, null);
                        }
                        else
                        {
                        	alignment = Alignment.CENTER_LEFT;
                        	button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);                         
                        	button.setCompoundDrawables(icb.stateDrawable, null, null, null);                        	
                        }
                    } 
                    
                    
                } // state drawable not null
            } // has images
        } // button not null
    }
    
    /**
     * Sets the scale mode of the images.
     * @param mode          scaling mode for the images
     */
    public void setImageScaleMode(int mode)
    {
        // Read when attachView loads the images and on every updatePadding call, so a change shows
        // after the next attach or refresh.
        this.imageScaleMode = mode;
    }
    
    /**
     * Sets the value of the control. A 0 value unchecks the control, nonzero
     * checks it.
     * @param value     0 for unchecked, anything else for checked
     */
    public void setCheckedValue(final int value)
    {
        // The stored value becomes the integer's text, so 5 is stored as "5" while the button
        // shows checked.
        this.value = CUtil.intToString(value);
        if (button != null)
        {
            // The listener-suppress flag works as in setValue; any nonzero value checks the
            // button.
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction() {
                @Override
                public void run()
                {
                    suppressListener.set(true);
                    button.setChecked(value != 0);
                    suppressListener.set(false);
                }});
        }
        fireChange(true);
    }
    
    /**
     * Fires the change event, global or local as necessary.
     */
    void fireChange(boolean fireEvent)
    {
        // Global event ids count only from 0 to 999 and local ids from 0 to 99; outside these
        // ranges no event is sent. The global event gets a null dialog and the local one gets this
        // control's dialog.
        if (globalEventId >= 0 && globalEventId < 1000)
            CDadosCarregados.fireFormEvent(null, null, globalEventId, getValueString(), true, false, dialog.env);
        if (localEventId >= 0 && localEventId < 100)
            CDadosCarregados.fireFormEvent(dialog, null, localEventId, getValueString(), true, false, dialog.env);
    }
    
    /**
     * Sets the ID for the control
     * @param id      id to set
     */
    public void setId(int id)
    {
        // Changes the Android view id as well as the field. Calling this while detached throws,
        // because button is null then.
        this.id = id;
        // Requires button to exist. Inside this class it is called only from attachView after the
        // button is created.
        button.setId(id);
    }
    
    /**
     * Parses a delimited event list into a set of booleans indicating
     * which events should be "fired" in this control.
     * @param list      the event list
     */
    @Override
    public void parseEvents(String list)
    {
        // All four flags go false first, so an empty list turns every event off.
        focusInEvent    = false;
        focusOutEvent   = false;
        checkedEvent    = false;
        uncheckedEvent  = false;
        // Tokens are split on CDadosCarregados.tokenSeparator and compared without regard to case.
        // Tokens other than these four are ignored.
        CMyToken myToken = new CMyToken(list, CDadosCarregados.tokenSeparator);
        String s;
        
        while (myToken.HasTokens())
        {
            s = myToken.GetNextToken();
            if (s.equalsIgnoreCase("X2"))
                focusInEvent = true;
            else if (s.equalsIgnoreCase("X3"))
                focusOutEvent = true;
            else if (s.equalsIgnoreCase("X8"))
                checkedEvent = true;
            else if (s.equalsIgnoreCase("X9"))
                uncheckedEvent = true;
        }
    }
    
    /**
     * Creates the button, or reuses the given container, and applies the
     * stored properties. Images are only loaded for a new plain checkbox.
     */
    @Override
    public boolean attachView(AbsoluteLayout layout, int seqNo, Context context, View oldContainer) 
    {
    	// result is never changed, so attachView always returns true.
    	boolean result = true;
    	
    	// With no old container, a view of the kind named by buttonType is built. Otherwise the
    	// given view is reused and no images are loaded.
    	if (oldContainer == null)
    	{
	    	if (buttonType == ButtonType.TOGGLE)
	    	{
	    		// A toggle shows onLabel or offLabel for its state and is given its gravity once,
	    		// here.
	    		button = new ToggleButton(context);
	    		((ToggleButton)button).setTextOn(onLabel);
	    		((ToggleButton)button).setTextOff(offLabel);
	    		((ToggleButton)button).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);	            
	    	}
	    	else if (buttonType == ButtonType.SWITCH)
	    	{
	    		button = new SwitchButton(context);
	    		((SwitchButton)button).setTextOn(onLabel);
	    		((SwitchButton)button).setTextOff(offLabel);
	    		// The switch goes inside a SwitchContainer, which later receives the layout
	    		// params, background and visibility.
	    		switchContainer = new SwitchContainer(context);
	    		switchContainer.addView(button);
	    		
	    	}
	    	else
	    	{
	    		ImageCheckBox icb = new ImageCheckBox(context);
	    		button = icb;
	    		
	    		// Images are read only for a new checkbox, and only if setImages already left
	    		// hasImages true.
	    		if (hasImages)  
	            {
	                boolean errored = true;
	                try
	                {
	                	icb.checkedImage = new BitmapDrawable(checkedImagePath);
	                        
	                    // Image scale mode 1 in inset mode keeps the bitmap at its own size,
	                    // anchored top-left. Otherwise it is stretched to fill the drawable's
	                    // bounds.
	                    if (this.imageScaleMode == 1 && imageInset) // No scaling, use image as-is
	                        icb.checkedImage.setGravity(Gravity.TOP | Gravity.LEFT);
	                    else
	                        icb.checkedImage.setGravity(Gravity.FILL);
	                    
	                    icb.uncheckedImage = new BitmapDrawable(uncheckedImagePath);
	                    if (this.imageScaleMode == 1 && imageInset) // No scaling, use image as-is
	                        icb.uncheckedImage.setGravity(Gravity.TOP | Gravity.LEFT);
	                    else
	                        icb.uncheckedImage.setGravity(Gravity.FILL);
	                    
	                    if (icb.uncheckedImage != null && icb.checkedImage != null)
	                    {
	                        icb.stateDrawable = new StateListDrawable(); 
	                        if (imageInset)
	                        {
	                            // In inset mode each image is wrapped with zero insets for now;
	                            // updatePadding replaces these with sized insets once the bounds
	                            // are known.
	                            InsetDrawable cd = new InsetDrawable(icb.checkedImage, 0);
	                            InsetDrawable ud = new InsetDrawable(icb.uncheckedImage, 0);
	                            // The state arrays are kept on the ImageCheckBox so updatePadding
	                            // can rebuild the StateListDrawable with the same states.
	                            icb.checkedState = new int[] { android.R.attr.state_checked };
	                            icb.uncheckedState = new int[] { -android.R.attr.state_checked };
	                            icb.stateDrawable.addState(icb.checkedState, cd);
	                            icb.stateDrawable.addState(icb.uncheckedState, ud);
	                        }
	                        else
	                        {
	                            icb.stateDrawable.addState(new int[] { android.R.attr.state_checked }, icb.checkedImage);
	                            icb.stateDrawable.addState(new int[] { -android.R.attr.state_checked }, icb.uncheckedImage);   
	                        }                    
	                        
	                        // A zero bitmap height skips the division, leaving that aspect field
	                        // at its current value.
	                        if (icb.uncheckedImage.getBitmap().getHeight() != 0)
	                            icb.uncheckedAspect = (double)icb.uncheckedImage.getBitmap().getWidth() / (double)icb.uncheckedImage.getBitmap().getHeight();    
	                        if (icb.checkedImage.getBitmap().getHeight() != 0)
	                            icb.checkedAspect = (double)icb.checkedImage.getBitmap().getWidth() / (double)icb.checkedImage.getBitmap().getHeight();    
	                        
	                        errored = false;
	                    }
	                    
	                }
	                catch (Exception e) { errored = true; }
	                if (errored)
	                {
	                    hasImages = false;
	                }
	                else if (Build.VERSION.SDK_INT >= 20 && button != null)
	                {
	                    button.setButtonDrawable(null); // Overrides checkable's button
	                }
	                else if (button != null)
	                {
	                    StateListDrawable standardDrawable = new StateListDrawable();
	                    button.setButtonDrawable(standardDrawable);
	                }
	            }
	    	}
    	}
    	else
    	{
	    	if (buttonType == ButtonType.SWITCH)
    		{
    			// For a switch the old view is the container, and its first child is taken as the
    			// button.
    			switchContainer = (SwitchContainer)oldContainer;
	    		button = (CompoundButton)switchContainer.getChildAt(0);		       	 	
    		}
	    	else
	    	{
	    		button = (CompoundButton)oldContainer;		    		
	    	}      	 	
    	}
        
    	// Replays every stored property onto the fresh or reused view. setValue here also runs
    	// fireChange, so attaching raises the change events.
    	button.setFocusable(true);
        setFontFace(fontFace);        
        setAlignment(alignment); 
        applyTextStyle();
        setTextColor(textColor);     
        setBackground(backgroundColor);
        setCaptionStyle(captionStyle);
        setEnabled(enabled);                
        
        setPaddingMode(displayStyle);
        setText(text);
        // After a detach, value holds the "1" or "0" saved by detachView, so the checked state
        // carries over.
        setValue(value);
        
        // Runs again with the stored paths. Paths that now contain a separator are kept as they
        // are before being resolved.
        setImages(hasImages, checkedImagePath, uncheckedImagePath, iconOnRight);
        
        // While dialog.inputBlocked is set, the listener consumes ACTION_DOWN, so the press never
        // reaches the button's own touch handling and it does not toggle. Otherwise every event
        // passes through.
        button.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {                
                if (dialog.inputBlocked)
                    return event.getAction() == MotionEvent.ACTION_DOWN;
                else
                    return false;
            }
        });
        
        // A new view gets seqNo as both its id and its child index in the layout. A reused view
        // only has its layout params updated.
        if (oldContainer == null)
        {    
        	setId(seqNo);
            layout.addView(getView(), seqNo, 
                    new AbsoluteLayout.LayoutParams(dialog.toPixels(bounds[dialog.modeIndex].getWidth(), 1),
                    dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2),dialog.toPixels(bounds[dialog.modeIndex].getLeft(), 1),
                    dialog.toPixels(bounds[dialog.modeIndex].getTop(), 2)));
        }
        else
        {
        	AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
            params.x = dialog.toPixels(bounds[dialog.modeIndex].getLeft(), 1);
            params.y = dialog.toPixels(bounds[dialog.modeIndex].getTop(), 2);
            params.width = dialog.toPixels(bounds[dialog.modeIndex].getWidth(), 1);
            params.height = dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2);
            getView().setLayoutParams(params);
            
        }
        
        // Runs after the layout params are in place, because it reads the bounds for the current
        // slot.
        updatePadding();
        if (focusInEvent || focusOutEvent)
        {
            button.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // A new EventSender with a new Handler is made for every focus event, sending
                    // X2 on gain and X3 on loss.
                    if (hasFocus && focusInEvent)
                    {
                        EventSender sender = new EventSender(new Handler(), dialog);
                        sender.fireEvent(dialog.parentScope, recordId, "X2");
                    }
                    if (!hasFocus && focusOutEvent)
                    {
                        EventSender sender = new EventSender(new Handler(), dialog);
                        sender.fireEvent(dialog.parentScope, recordId, "X3");                
                    }
                }
            });
        }
        // The listener is installed if X8/X9 events or a valid global or local event id need it.
        // detachView removes it under the same conditions.
        if (checkedEvent || uncheckedEvent || (globalEventId >= 0 && globalEventId < 1000)
            || (localEventId >= 0 && localEventId < 100))
        {
        	
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Change events go out on every state change, including the ones made by
                    // setValue and setCheckedValue.
                    fireChange(true);
                    if (!suppressListener.get())
                    {
	                    if (isChecked && checkedEvent)
	                    {
	                        EventSender sender = new EventSender(new Handler(), dialog);
	                        sender.fireEvent(dialog.parentScope, recordId, "X8");
	                    }
	                    if (!isChecked && uncheckedEvent)
	                    {
	                        EventSender sender = new EventSender(new Handler(), dialog);
	                        sender.fireEvent(dialog.parentScope, recordId, "X9");                
	                    }
                    }
                    else
                    {
                        // Clears the flag that a programmatic setChecked left set, so the next
                        // user change is reported.
                        suppressListener.set(false);
                    }
                    
                }
            });
        }
        return result;
    }

    @Override
    public boolean detachView()
    {
    	// The current checked state is saved as "1" or "0" before the button is dropped, so
    	// attachView can restore it.
    	value = getValueString();
    	if (button != null)
    	{
	        if (focusInEvent || focusOutEvent)
	            button.setOnFocusChangeListener(null);
	        
	        if (checkedEvent || uncheckedEvent)
	        {
	        	button.setOnCheckedChangeListener(null);
	        }
	        else if ((globalEventId >= 0 && globalEventId < 1000) ||
	                 (localEventId >= 0 && localEventId < 100))
	        {       	
	        	button.setOnCheckedChangeListener(null);	            
	        }
    	}
    	// From here on, the setters only store their fields until attachView runs again.
    	button = null;
    
    	return true;   	
    }
    
    /**
     * Returns the button's caption. Never returns null.
     * @return text property of the button
     */
    @Override
    public String getText()
    {    	
    	// While detached this returns an empty string, not the stored text field.
    	final StringHolder instruction = new StringHolder("");
	    if (button != null)
	    {
	        // The result is read from the holder right after this call, so it reflects the button
	        // only if the action has run by then.
	        CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction() {
	            @Override
	            public void run()
	            {
		            instruction.value = button.getText().toString();
	            }});
	    }

    	return instruction.value;   	
    }

    
    /**
     * Returns the control's raw height, based on the scaling mode.
     * @return control's height
     */
    @Override
    public int getHeight()
    {
        return bounds[dialog.modeIndex].getHeight();
    }

    /**
     * Returns the underlying Android View: the switch container for a
     * switch, the button otherwise. May return null.
     * @return the view backing the control
     */
    @Override
    public View getView()
    {
    	// Layout params, visibility and ids go to the object returned here, so for a switch they
    	// apply to the container.
    	if (buttonType == ButtonType.SWITCH)
    		return switchContainer;
    	else
    		return button;
    }

    /**
     * Retrieves the checkbox state. Returns "1" or "0" while the button
     * exists, the stored value otherwise.
     * @return value of control as a string
     */
    @Override
    public String getValueString()
    {
        // While detached, the raw stored text is returned, which may be something other than 1 or
        // 0 (for example "TRUE").
        if (button == null)
        {
            return this.value;
        }
        else
        {
        	final StringHolder instruction = new StringHolder("");
	        // The answer comes back through a holder that the UI action fills. It starts empty, so
	        // an empty string means the action had not run when this returned.
	        CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction() {
	            @Override
	            public void run()
	            {        	
		    	    if (!button.isChecked())
		                instruction.value = "0";
		            else
		                instruction.value = "1";
	            }});
	        
			return instruction.value;
        }
    }

    /**
     * Returns the raw width property of the control (based on the scale mode).
     * @return width of the control
     */
    @Override
    public int getWidth()
    {
        return bounds[dialog.modeIndex].getWidth();
    }

    /**
     * Returns the raw location of the control, based on the scale mode.
     * @return x-location of the control
     */
    @Override
    public int getX()
    {
        return bounds[dialog.modeIndex].getX();
    }

    /**
     * Returns the raw location of the control, based on the scale mode.
     * @return y-location of the control
     */
    @Override
    public int getY()
    {
        return bounds[dialog.modeIndex].getY();
    }
    
    /**
     * Reapplies the text style, layout params and padding.
     */
    @Override
    public void refreshLayout()
    {
        if (button != null)
        {
            applyTextStyle();
            
            int index = dialog.modeIndex;
            
        	// Replaces the view's layout params completely, using getX and getY of the current
        	// slot as the position.
        	getView().setLayoutParams(new AbsoluteLayout.LayoutParams(
            		dialog.toPixels(bounds[index].getWidth(), 1),
                    dialog.toPixels(bounds[index].getHeight(), 2),
                    dialog.toPixels(bounds[index].getX(), 1), 
                    dialog.toPixels(bounds[index].getY(), 2)));
            
            updatePadding();
        }

    }
    
    /**
     * Sets the background color of the control.
     * @param color The color string.
     */    
    @Override
    public void setBackground(String color)
    {
        this.backgroundColor = color;
        if (button != null)
        {
            // Failures while converting or applying the color are swallowed, and the stored color
            // is kept as given.
            try
            {
            	// Toggle buttons keep their own background. A switch colors its container, and a
            	// checkbox colors the button itself.
            	if (buttonType == ButtonType.TOGGLE)
            	{
            		// toggle buttons keep their own background
            	}
            	else if (buttonType == ButtonType.SWITCH)
            	{
            		switchContainer.setBackgroundColor(CUtil.toBackgroundColor(color, dialog.env));
            	}
            	else
            	{
            		button.setBackgroundColor(CUtil.toBackgroundColor(color, dialog.env));
            	}
            }
            catch (Exception e) {}
        }
        
    }
    
    /**
     * Sets the mode with which to display the control.
     * @param mode      new mode
     */
    @Override
    public void setPaddingMode(DisplayStyle mode)
    {
        this.displayStyle = mode;
        if (button != null)
        {
        	// A toggle's standardStyle is always false, whatever mode is passed.
        	if (buttonType == ButtonType.TOGGLE)
        	{
        		((ToggleButton)button).standardStyle = false;
        	}
        	else if (buttonType == ButtonType.SWITCH)
        	{
        		switchContainer.standardStyle = (mode == DisplayStyle.STANDARD) ? true : false;
        	}
        	else
        	{
        		((ImageCheckBox)(button)).standardStyle = (mode == DisplayStyle.STANDARD) ? true : false;
        	}
        	// Padding depends on displayStyle, so it is recalculated right away.
        	updatePadding();
        }
    }
    
    /** 
     * Sets the button caption (not shown on toggle buttons and switches).
     */
    @Override
    public void setText(final String newText)
    {
        // The text is always stored. Toggles and switches ignore it because their caption comes
        // from onLabel and offLabel.
        this.text = newText;
        if (button != null)
        {
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction() {
                @Override
                public void run()
	            {
            	    if (buttonType != ButtonType.TOGGLE && buttonType != ButtonType.SWITCH)
            	    {
            		    button.setText(newText);
            	    }
	            }});
        }
    }
    
    /**
     * Sets the enabled mode
     * @param enabled       true for enabled, false otherwise
     */
    @Override
    public void setEnabled(boolean enabled) 
    {
        // The stored flag is replayed by attachView, so a call made while detached still takes
        // effect later.
        this.enabled = enabled;
        if (button != null)
        {
            button.setEnabled(enabled);
            layoutRefresher.refresh();
        }
    }
    
    @Override
    public void requestFocus()
    {
    	if (button != null)
    		button.requestFocus();
    }
    
    @Override
    public int getDefaultValue()
    {
    	// Always 0, the same as the unchecked value that setValue produces for "0".
    	return 0;
    }
    


}
