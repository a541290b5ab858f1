/*
 * Builds three modal, untitled dialogs that share one look: the window drawable as background, no
 * cancel on outside touch, and the dialog font on the text view. Each dialog has yes, no and close
 * buttons, and only yes runs the caller's Runnable before dismissing. The exit dialog reuses the
 * restart layout with its text replaced. The congratulations dialog appears only when the context
 * is a PuzzleActivity and PuzzleActivity.isActive() is true.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

import com.fentefen.games.puzzles.offline.R;

import puzzles.engine.PuzzleActivity;
import puzzles.engine.utils.TypefaceManager;

public class Dialogs {
	
	/**
	 * Tries the .ttf asset first and falls back to .otf. If both yield null, setTypeface receives
	 * null and the view keeps the default typeface.
	 */
	private static Typeface getFont(Context context) {
		Typeface font = TypefaceManager.createFromAsset(context.getAssets(), "fonts/dialog_font.ttf");
		if (font == null)
			font = TypefaceManager.createFromAsset(context.getAssets(), "fonts/dialog_font.otf");
		return font;
	}

	public static void showRestartDialog(Activity context, final Runnable yesAction) {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
		// Android requires requestWindowFeature before setContentView, which is why the content is
		// set after this call.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setContentView(R.layout.dialog_restart);
		
		TextView dialogText = (TextView) dialog.findViewById(R.id.tvDialogText);		
		dialogText.setTypeface(getFont(context));
		
		// yesAction runs before the dismiss, so the action sees the dialog still open.
		dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
			yesAction.run();
			dialog.dismiss();
		});
			
		dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
			dialog.dismiss();
		});			

		dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
			dialog.dismiss();
		});
		
		// Outside touches are disabled, so this handles the back key, which cancels the dialog.
		dialog.setOnCancelListener(dialogInterface -> {
			dialog.dismiss();
		});
		
		dialog.show();	
		
	}


	public static void showExitDialog(Activity context, final Runnable yesAction) {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setContentView(R.layout.dialog_restart);
		
		TextView dialogText = (TextView) dialog.findViewById(R.id.tvDialogText);
		// Replaces the restart wording from the shared layout with the back text.
		dialogText.setText(R.string.back_text);
		dialogText.setTypeface(getFont(context));
		
		dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
			yesAction.run();
			dialog.dismiss();
		});
			
		dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
			dialog.dismiss();
		});			

		dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
			dialog.dismiss();
		});
		
		dialog.setOnCancelListener(dialogInterface -> {
			dialog.dismiss();
		});
		
		dialog.show();	
	}


	public static void showCongratulationsDialog(Activity context, final Runnable yesAction) {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setContentView(R.layout.dialog_congratulations);
		
		TextView dialogText = (TextView) dialog.findViewById(R.id.tvDialogText);		
		dialogText.setTypeface(getFont(context));
		
		dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
			yesAction.run();	
			dialog.dismiss();
		});
			
		dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
			dialog.dismiss();
		});			

		dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
			dialog.dismiss();
		});
		
		dialog.setOnCancelListener(dialogInterface -> {
			dialog.dismiss();
		});
		
		// For a context that is not a PuzzleActivity, the cast throws and is caught, so the dialog
		// is silently not shown. It is also skipped when the puzzle screen is not active.
		try {
			PuzzleActivity puzzleActivity = (PuzzleActivity)context;
			if(PuzzleActivity.isActive())
				dialog.show();
		}catch (Exception e) {
		}
		
	}
	
}
