/*
 * Builds a full-screen exit dialog in code: a dimmed backdrop around a rounded card that holds an
 * optional exchange ad, a message and two buttons. handleAdResult prepares the ad from JSON. show
 * then picks the card width, adds the ad only when the network is up and the screen is portrait,
 * and applies the configured colors and texts. dismiss runs reset, which releases the ad view, so
 * after a dismiss no ad shows until handleAdResult runs again. Button presses dismiss first and
 * then notify the AdlibDialogAdListener.
 */
package com.garrinia.adlib.dlg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdPlatform;

public class AdlibDialogAd extends Dialog {
    public Context context;
    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    public LinearLayout adContainer;
    /**
     * Set only by handleAdResult and cleared by reset; while it is non-null in portrait, show adds
     * it at the top of the card.
     */
    public AdlibAdInterstitialExchange interstitialExchange=null;

    public Button leftButton;
    public Button rightButton;
    public View separatorView;
    public View topDivider;
    public View buttonDivider;
    public TextView messageView;
    public AdlibDialogAdListener listener;

    /**
     * These defaults show until the setters change them; changes take effect on the next show,
     * because applyStyles copies them into the views.
     */
    public String messageText = "Really want to Exit?";
    public String cancelText = "Cancel";
    public String confirmText = "Confirm";

    /**
     * Colors are ARGB ints: backgroundColor fills the card and unpressed buttons, and pressedColor
     * fills a pressed or selected button.
     */
    public int backgroundColor = 0xFFFFFFFF;
    public int pressedColor = 0xFFA8A8A8;
    public int textColor = 0xFF404040;
    public int selectedTextColor = 0xFF404040;
    public int dividerColor = 0xFFDFDFDF;
    /**
     * State sets are matched in order and the first match wins, so the empty default set must stay
     * last; the color arrays in applyStyles follow the same order.
     */
    public int[][] textColorStates = new int[][] {
            new int[] { android.R.attr.state_pressed }, // pressed
            new int[] { android.R.attr.state_selected }, // selected
            new int[] { } // default
    };

    /**
     * Views are built here; colors and texts are applied on every show.
     */
    public AdlibDialogAd(Context context) {
        // The translucent no-title theme lets rootLayout's own dark background cover the screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        buildLayout(context);
    }

    public void setListener(AdlibDialogAdListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        messageText = message;
    }

    public void setButtonTexts(String left, String right) {
        cancelText = left;
        confirmText = right;
    }

    public void setBackgroundColors(int baseColor, int pressedColor) {
        backgroundColor = baseColor;
        this.pressedColor = pressedColor;
    }

    public void setTextColors(int baseColor, int pressedColor) {
        textColor = baseColor;
        selectedTextColor = pressedColor;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces all window attributes, leaving only dim-behind with
        // dimAmount 0.1 on a scale where 0 is no dimming and 1 is fully dark.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.1f;

        getWindow().setAttributes(params);

        setContentView(rootLayout);
    }

    @Override
    public void show() {
        Configuration configuration = getContext().getResources().getConfiguration();

        // Without a network the ad is never added, even if handleAdResult loaded one, and the card
        // is fixed at 250 dp.
        if (!AdPlatform.getInstance().isNetworkConnected(context)) {
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonDivider.setVisibility(View.GONE);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // With an ad the card wraps the ad's width; without one it stays 250 dp wide.
            if (interstitialExchange != null) {
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else{
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            if (interstitialExchange != null) {
                // Message padding shrinks from 20 dp to 8 dp to make room for the ad; reset
                // restores 20 dp.
                messageView.setPadding(0, dpToPx(8), 0, dpToPx(8));
                // adContainer is the first child of the card, so the ad sits above the divider and
                // the message.
                adContainer.addView(interstitialExchange);

                interstitialExchange.sizeWithMargins(60, 120);
                interstitialExchange.loadContent();
                // A tap on the ad dismisses the dialog, which runs reset and releases the ad.
                interstitialExchange.setAdClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdlibDialogAd.this.dismiss();
                    }
                });
                buttonDivider.setVisibility(View.VISIBLE);
            } else {
                buttonDivider.setVisibility(View.GONE);
            }
        } else {
            // Landscape also skips the ad, but keeps interstitialExchange until the next reset.
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonDivider.setVisibility(View.GONE);
        }
        // Styles are applied just before showing, so setter changes made since the last show are
        // picked up.
        applyStyles();
        super.show();
    }

    @Override
    public void dismiss() {
        // reset runs after every dismiss, including those from button and ad clicks.
        super.dismiss();
        reset();
    }

    /**
     * Adds nothing to View; it serves as the 1 dp separator between the buttons.
     */
    public class CustomView extends View {
        public CustomView(Context context) {
            super(context);
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
        }
    }

    /**
     * RoundRectShape reads eight radii as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left; all eight are 7 dp here, so every corner of the card is rounded.
     */
    public ShapeDrawable createRoundedDrawable(int color) {
        int cornerRadius = dpToPx(7);
        float[] outerR = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius };
        RoundRectShape roundRect = new RoundRectShape(outerR, null, null);

        ShapeDrawable shape = new ShapeDrawable(roundRect);
        shape.getPaint().setColor(color);

        return shape;
    }

    /**
     * Only the last pair, bottom-left, is rounded, matching the card corner under the left button.
     */
    public ShapeDrawable createBottomLeftRoundedDrawable(int color) {
        int cornerRadius = dpToPx(7);
        float[] outerR = new float[] {
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                cornerRadius, cornerRadius };
        RoundRectShape roundRect = new RoundRectShape(outerR, null, null);

        ShapeDrawable shape = new ShapeDrawable(roundRect);
        shape.getPaint().setColor(color);

        return shape;
    }

    /**
     * Only the third pair, bottom-right, is rounded, for the right button.
     */
    public ShapeDrawable createBottomRightRoundedDrawable(int color) {
        int cornerRadius = dpToPx(7);
        float[] outerR = new float[] {
                0.0f, 0.0f, 0.0f, 0.0f,
                cornerRadius, cornerRadius, 0.0f, 0.0f };
        RoundRectShape roundRect = new RoundRectShape(outerR, null, null);

        ShapeDrawable shape = new ShapeDrawable(roundRect);
        shape.getPaint().setColor(color);

        return shape;
    }

    /**
     * Call this before show. reset first drops any earlier ad, so null data or any mode other than
     * the exchange one leaves no ad. For the exchange mode, data must be a JSONObject; if loadAd
     * returns false or anything throws, such as a failed cast, the new view is released again.
     */
    public void handleAdResult(int adMode, Object data, String slotId) {
        reset();

        AdLog.getInstance().debug(getClass(), "adMode : " + adMode + ", data : " + data);

        boolean resetInterstitialExchange = data == null;
        if (!resetInterstitialExchange) {
            try {
                switch (adMode) {
                    case AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD: { // Exchange
                        interstitialExchange = new AdlibAdInterstitialExchange(context, slotId);
                        JSONObject jsonData = (JSONObject)data;
                        boolean result = interstitialExchange.loadAd(jsonData);

                        resetInterstitialExchange = !result;
                    } break;
                }
            } catch (Exception e) {
                resetInterstitialExchange = true;
            }
        }

        if (resetInterstitialExchange && interstitialExchange != null) {
            interstitialExchange.releaseViews();
            interstitialExchange = null;
        }
    }

    public final void buildLayout(Context context) {
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // An alpha of 0xD8 is about 85% opaque black behind the card.
        rootLayout.setBackgroundColor(0xD8000000);
        rootLayout.setGravity(Gravity.CENTER);

        contentLayout = new LinearLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        adContainer = new LinearLayout(context);
        adContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 메시지
        messageView = new TextView(context);
        messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView.setPadding(0, dpToPx(20), 0, dpToPx(20));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        messageView.setGravity(Gravity.CENTER);

        topDivider = new View(context);
        topDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));

        buttonDivider = new View(context);
        buttonDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));

        LinearLayout buttonLayout = new LinearLayout(context);
        // The button row is fixed at 40 dp tall.
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        leftButton = new Button(context);
        // Both buttons have weight 1 on a zero base width, so they split equally whatever space
        // the 1 dp separator leaves.
        leftButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        leftButton.setTextSize(15);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means reset has already run by the time the listener hears the
                // click.
                dismiss();

                if (AdlibDialogAd.this.listener != null) {
                    AdlibDialogAd.this.listener.onLeftClicked();
                }
            }
        });

        separatorView = new CustomView(context);
        separatorView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));

        rightButton = new Button(context);
        rightButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        rightButton.setTextSize(15);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (AdlibDialogAd.this.listener != null) {
                    AdlibDialogAd.this.listener.onRightClicked();
                } else {
                    ((Activity)AdlibDialogAd.this.context).finish();
                }
            }
        });

        buttonLayout.addView(leftButton);
        buttonLayout.addView(separatorView);
        buttonLayout.addView(rightButton);

        // Card order from top to bottom: ad, the divider below it, message, divider, buttons.
        contentLayout.addView(adContainer);
        contentLayout.addView(buttonDivider);
        contentLayout.addView(messageView);
        contentLayout.addView(topDivider);
        contentLayout.addView(buttonLayout);
        rootLayout.addView(contentLayout);
    }

    @SuppressLint("NewApi")
    public final void applyStyles() {
        // setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
        // setBackgroundDrawable, hence the NewApi suppression.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            contentLayout.setBackgroundDrawable(createRoundedDrawable(backgroundColor));
        } else {
            contentLayout.setBackground(createRoundedDrawable(backgroundColor));
        }

        messageView.setTextColor(textColor);

        topDivider.setBackgroundColor(dividerColor);
        buttonDivider.setBackgroundColor(dividerColor);

        {
            // Pressed and selected text use selectedTextColor and everything else uses textColor,
            // matching the order of textColorStates.
            int[] colors = new int[] {
                    selectedTextColor,
                    selectedTextColor,
                    textColor
            };
            ColorStateList colorStateList = new ColorStateList(textColorStates, colors);
            leftButton.setTextColor(colorStateList);
        }
        {
            // The drawables follow the same order as the text colors: pressed, selected, then the
            // catch-all default last.
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] { android.R.attr.state_pressed }, createBottomLeftRoundedDrawable(pressedColor));
            stateDrawable.addState(new int[] { android.R.attr.state_selected }, createBottomLeftRoundedDrawable(pressedColor));
            stateDrawable.addState(new int[] {}, createBottomLeftRoundedDrawable(backgroundColor));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                leftButton.setBackgroundDrawable(stateDrawable);
            } else {
                leftButton.setBackground(stateDrawable);
            }
        }

        separatorView.setBackgroundColor(dividerColor);

        {
            int[] colors = new int[] {
                    selectedTextColor,
                    selectedTextColor,
                    textColor
            };
            ColorStateList colorStateList = new ColorStateList(textColorStates, colors);
            rightButton.setTextColor(colorStateList);
        }

        {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] { android.R.attr.state_pressed }, createBottomRightRoundedDrawable(pressedColor));
            stateDrawable.addState(new int[] { android.R.attr.state_selected }, createBottomRightRoundedDrawable(pressedColor));
            stateDrawable.addState(new int[] {}, createBottomRightRoundedDrawable(backgroundColor));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rightButton.setBackgroundDrawable(stateDrawable);
            } else {
                rightButton.setBackground(stateDrawable);
            }
        }

        messageView.setText(messageText);
        leftButton.setText(cancelText);
        rightButton.setText(confirmText);
    }

    /**
     * Returns the card to its no-ad state: 250 dp wide, 20 dp message padding, an empty
     * adContainer, a hidden buttonDivider and the ad view released. Used by dismiss and at the
     * start of handleAdResult.
     */
    public final void reset() {
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView.setPadding(0, dpToPx(20), 0, dpToPx(20));
        adContainer.removeAllViews();

        if (interstitialExchange != null) {
            interstitialExchange.releaseViews();
            interstitialExchange = null;
        }

        buttonDivider.setVisibility(View.GONE);
    }

    /**
     * Scales by display density and truncates: at density 2.625, 7 dp gives 18.375, which becomes
     * 18 px.
     */
    public final int dpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
