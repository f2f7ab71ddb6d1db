/*
 * Empty-state panel that inflates the negative_scenario layout, keeps references to its message,
 * icon and try-again button, and lets callers switch the message through the show methods. Each
 * show method sets a glyph and a string resource. The methods for missing records also retitle the
 * button and then hide it. Clicks on the button are forwarded to an optional TryAgainListener set
 * through setTryAgainClickListener.
 */
package com.peldabex.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.util.FontUtils;

public class NegativeView extends LinearLayout implements View.OnClickListener {

    TextView title;
    private final Context context;
    private final LayoutInflater inflater;
    private TextView icon;
    private FullLengthButton tryAgainButton;
    private TryAgainListener tryAgainListener;

    public NegativeView(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Lets the framework run this layout's draw pass, which a LinearLayout without a
        // background would otherwise skip.
        setWillNotDraw(false);
        inflateView();
    }

    public NegativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setWillNotDraw(false);
        inflateView();
    }

    public void inflateView() {
        // Clearing first means calling inflateView again swaps in a fresh layout and re-binds the
        // fields to the new child views.
        removeAllViews();
        View view = inflater.inflate(R.layout.negative_scenario, null);
        title = (TextView) view.findViewById(R.id.negativeScenarioTitle);
        icon = (TextView) view.findViewById(R.id.negativeScenarioImg);
        tryAgainButton = (FullLengthButton) view.findViewById(R.id.try_again_btn);
        tryAgainButton.setOnClickListener(this);

        // Every icon string set later by the show methods is drawn in the typeface loaded from
        // FontUtils.epilepsyFontPath.
        icon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));
        addView(view);
    }


    /**
     * Changes only the icon and title, so the try-again button keeps whatever visibility an
     * earlier show call left it with.
     */
    public void showNoInternet() {
        icon.setText(R.string.icon_no_internet);
        title.setText(R.string.no_internet_found);
    }

    public void showNoResult() {
        icon.setText(R.string.icon_no_result_found);
        title.setText(R.string.no_result_found);
    }


    /**
     * The button is hidden right after being retitled, so the new label shows only if some caller
     * makes the button visible again.
     */
    public void showNoDoctor() {
        icon.setText(R.string.icon_doctor);
        title.setText(R.string.no_doctor_added);
        tryAgainButton.setTitle(getResources().getString(R.string.add_doctor));
        tryAgainButton.setVisibility(View.GONE);
    }

    public void showNoHistory() {
        icon.setText(R.string.icon_history);
        title.setText(R.string.no_history_added);
        tryAgainButton.setTitle(getResources().getString(R.string.add_history));
        tryAgainButton.setVisibility(View.GONE);
    }

    public void showNoVisits() {
        icon.setText(R.string.icon_visits);
        title.setText(R.string.no_visit_added);
        tryAgainButton.setTitle(getResources().getString(R.string.add_visit));
        tryAgainButton.setVisibility(View.GONE);
    }

    public void showNoTestimonial() {
        icon.setText(R.string.icon_success_story);
        title.setText(R.string.no_testimonial_added);
        tryAgainButton.setTitle(getResources().getString(R.string.add_visit));
        tryAgainButton.setVisibility(View.GONE);
    }

    public void showNoPrescription() {
        icon.setText(R.string.icon_medicine);
        title.setText(R.string.no_prescription_added);
        tryAgainButton.setTitle(getResources().getString(R.string.add_prescription));
        tryAgainButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Only the try_again_btn id is handled, and with no listener set a click does nothing.
        switch (view.getId()) {
            case R.id.try_again_btn:
                if (tryAgainListener != null) {
                    tryAgainListener.onTryAgain();
                }
                break;
        }
    }

    public void setTryAgainClickListener(TryAgainListener tryAgainListener) {
        this.tryAgainListener = tryAgainListener;
    }

    public interface TryAgainListener {
        void onTryAgain();
    }
}
