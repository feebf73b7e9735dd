package ir.solvezo.share4.infrastructure;

import android.content.Context;
import android.graphics.Typeface;
import android.icu.text.ArabicShaping;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a view the font from assets and joins its Arabic-script letters into their shaped forms.
 * A null view is left alone.
 */
public class PersianReshape {
	// Each font is read from assets once; list rows and dialogs reshape on every bind.
	private static final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static void ReshapeTextview(TextView view, String font, Context context) {
		if (view == null)
			return;
		Typeface typeface = fonts.get(font);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), font);
			fonts.put(font, typeface);
		}
		view.setTypeface(typeface);
		try {
			ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
			view.setText(shaping.shape(view.getText().toString()));
		} catch (Exception e) {
			Lib.setErrorLog("PersianReshape", e);
		}
	}

	public static void ReshapeButton(Button button, String font, Context context) {
		ReshapeTextview(button, font, context);
	}
}
