/*
 * Composite button that inflates the full_length_button layout into itself and fills a card with a
 * colour, a title and an optional icon glyph. The attribute-based constructors read the title,
 * glyph and colours from the FullLengthButton styleable into fields, then call populate, which
 * rebuilds the child views from those fields. setTitle edits the title view that populate
 * inserted, so it works only after populate has run. The context-only constructor builds no
 * children and leaves the colours and text size at zero until populate is called.
 */
package com.peldabex.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;

public class FullLengthButton extends LinearLayout {

    private final String tag = "FullLengthButton";
    private final Context context;
    private final LayoutInflater inflater;

    private String title;
    private String icon;

    private int backgroundColor;
    private int textColor;
    /**
     * Title size in dp. populate applies it only when it is positive, so after the context-only
     * constructor, which leaves it at 0, the layout's own size is kept.
     */
    private int textSize;

    public FullLengthButton(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FullLengthButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.FullLengthButton);

        title = a.getString(R.styleable.FullLengthButton_buttonTitle);
        icon = a.getString(R.styleable.FullLengthButton_iconGlyph);
        // Falls back to the white and black colour resources when the surfaceColor or titleColor
        // attributes are absent.
        backgroundColor = a.getColor(R.styleable.FullLengthButton_surfaceColor, ContextCompat.getColor(context, R.color.white));
        textColor = a.getColor(R.styleable.FullLengthButton_titleColor, ContextCompat.getColor(context, R.color.black));
        textSize = 16;
        a.recycle();

        populate(title, icon);
    }

    public FullLengthButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.FullLengthButton);

        title = a.getString(R.styleable.FullLengthButton_buttonTitle);
        icon = a.getString(R.styleable.FullLengthButton_iconGlyph);
        backgroundColor = a.getColor(R.styleable.FullLengthButton_surfaceColor, ContextCompat.getColor(context, R.color.white));
        textColor = a.getColor(R.styleable.FullLengthButton_titleColor, ContextCompat.getColor(context, R.color.black));
        textSize = 16;
        a.recycle();

        populate(title, icon);
    }

    public void populate(String title, String iconFont) {
        // Clearing earlier children first means each call replaces the content instead of stacking
        // a second card.
        removeAllViews();

        View view = inflater.inflate(R.layout.full_length_button, null);
        CardView cardView = (CardView) view.findViewById(R.id.buttonCardLayout);

        cardView.setCardBackgroundColor(backgroundColor);

        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(title);
        textView.setTextColor(textColor);
        if (textSize > 0)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        TextView icon = (TextView) view.findViewById(R.id.icon);

        Logger.debug(tag, "icon " + iconFont);
        // Only a null glyph hides the icon view; an empty string leaves it visible with no text.
        if (iconFont == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
        }
        icon.setText(iconFont);
        icon.setTextColor(textColor);
        icon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));

        addView(view);
    }

    /**
     * Looks the title up among the current children, so it needs an earlier populate call; without
     * one the lookup finds nothing.
     */
    public void setTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(title);
    }
}
