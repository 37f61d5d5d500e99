/*
 * Stand-in: the app calls appcompat's AlertDialog under this short name, which no package serves.
 * c.a is the dialog builder; it hands every call on to android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			this.builder = new AlertDialog.Builder(context);
		}

		/** The message. */
		public a b(String message) {
			this.builder.setMessage(message);
			return this;
		}

		/** The title. */
		public a a(int titleId) {
			this.builder.setTitle(titleId);
			return this;
		}

		/** The content view. */
		public a a(View view) {
			this.builder.setView(view);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			this.builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			this.builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			this.builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a() {
			return this.builder.create();
		}
	}
}
