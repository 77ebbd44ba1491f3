/*
 * Shows a modal palette of thirty colour swatches and reports which one the user tapped.
 * onCreateDialog inflates the palette layout and paints each button with the matching entry of
 * Habit.COLORS. It gives each button a click handler that passes the button's index to the
 * registered OnColorSelectedListener and then dismisses the dialog. The index passed out is the
 * position in Habit.COLORS, not the colour value itself. With no listener registered, a tap only
 * closes the dialog.
 */
package com.calvalin.ezhabit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * As a DialogFragment, the system handles showing, dismissing and recreating the dialog across
 * configuration changes.
 */
public class ColorPickerDialogFragment extends DialogFragment {
	
	/**
	 * Callback for the chosen swatch; an implementer turns the index back into a colour with
	 * Habit.COLORS[colorIndex].
	 */
	public static interface OnColorSelectedListener {
		/**
		 * colorIndex runs from 0 to 29, one value per button, and equals the index used to paint
		 * that button.
		 */
		void onColorSelected(int colorIndex);
	}

	/**
	 * A plain field that is not saved in the fragment's arguments or state, so an instance the
	 * system recreates starts with null here and its taps only dismiss.
	 */
	private OnColorSelectedListener mListener = null;
	/**
	 * Holds the inflated palette so every findViewById below searches the same view tree that is
	 * handed to the builder.
	 */
	private View mView = null;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built from the hosting activity, so the fragment must be attached when the dialog is
		// created.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Inflated with a null parent because the AlertDialog supplies the container once setView
		// attaches the view.
		mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
		// The title string is set as the dialog message and no positive or negative buttons are
		// added, so a choice can only come through the swatch handlers below.
		builder.setMessage(R.string.dialog_color_picker_name)
			.setView(mView);
		
		// Each block below repeats one pattern: look up button_color_N, paint it with
		// Habit.COLORS[N], and report N on click. The id suffix, array index and reported number
		// must stay equal, or a tap reports a colour other than the one shown.
		Button button_color_0 = (Button) mView.findViewById(R.id.button_color_0);
		// setBackgroundColor replaces the button's drawable background with a flat colour, so the
		// swatch shows the exact palette value.
		button_color_0.setBackgroundColor(Habit.COLORS[0]);
		button_color_0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The null check lets the dialog work without a listener; the choice is then
				// dropped.
				if (mListener != null) {
					mListener.onColorSelected(0);
				}				
				// Dismissed after notifying, so the listener runs while the fragment is still
				// showing and attached.
				dismiss();
			}
		});
		
		// Slot 1 follows the same pattern as slot 0. A new slot needs a button with the next id in
		// the layout, a matching entry in Habit.COLORS and a block like this one.
		Button button_color_1 = (Button) mView.findViewById(R.id.button_color_1);
		button_color_1.setBackgroundColor(Habit.COLORS[1]);
		button_color_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(1);
				}				
				dismiss();
			}
		});

		Button button_color_2 = (Button) mView.findViewById(R.id.button_color_2);
		button_color_2.setBackgroundColor(Habit.COLORS[2]);
		button_color_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(2);
				}				
				dismiss();
			}
		});

		Button button_color_3 = (Button) mView.findViewById(R.id.button_color_3);
		button_color_3.setBackgroundColor(Habit.COLORS[3]);
		button_color_3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(3);
				}				
				dismiss();
			}
		});

		Button button_color_4 = (Button) mView.findViewById(R.id.button_color_4);
		button_color_4.setBackgroundColor(Habit.COLORS[4]);
		button_color_4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(4);
				}				
				dismiss();
			}
		});

		Button button_color_5 = (Button) mView.findViewById(R.id.button_color_5);
		button_color_5.setBackgroundColor(Habit.COLORS[5]);
		button_color_5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(5);
				}				
				dismiss();
			}
		});

		Button button_color_6 = (Button) mView.findViewById(R.id.button_color_6);
		button_color_6.setBackgroundColor(Habit.COLORS[6]);
		button_color_6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(6);
				}				
				dismiss();
			}
		});

		Button button_color_7 = (Button) mView.findViewById(R.id.button_color_7);
		button_color_7.setBackgroundColor(Habit.COLORS[7]);
		button_color_7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(7);
				}				
				dismiss();
			}
		});

		Button button_color_8 = (Button) mView.findViewById(R.id.button_color_8);
		button_color_8.setBackgroundColor(Habit.COLORS[8]);
		button_color_8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(8);
				}				
				dismiss();
			}
		});

		Button button_color_9 = (Button) mView.findViewById(R.id.button_color_9);
		button_color_9.setBackgroundColor(Habit.COLORS[9]);
		button_color_9.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(9);
				}				
				dismiss();
			}
		});

		// From here on the ids carry two digits, button_color_10 to button_color_29, and each
		// still maps to the same number in COLORS and in the callback.
		Button button_color_10 = (Button) mView.findViewById(R.id.button_color_10);
		button_color_10.setBackgroundColor(Habit.COLORS[10]);
		button_color_10.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(10);
				}				
				dismiss();
			}
		});

		Button button_color_11 = (Button) mView.findViewById(R.id.button_color_11);
		button_color_11.setBackgroundColor(Habit.COLORS[11]);
		button_color_11.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(11);
				}				
				dismiss();
			}
		});

		Button button_color_12 = (Button) mView.findViewById(R.id.button_color_12);
		button_color_12.setBackgroundColor(Habit.COLORS[12]);
		button_color_12.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(12);
				}				
				dismiss();
			}
		});

		Button button_color_13 = (Button) mView.findViewById(R.id.button_color_13);
		button_color_13.setBackgroundColor(Habit.COLORS[13]);
		button_color_13.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(13);
				}				
				dismiss();
			}
		});

		Button button_color_14 = (Button) mView.findViewById(R.id.button_color_14);
		button_color_14.setBackgroundColor(Habit.COLORS[14]);
		button_color_14.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(14);
				}				
				dismiss();
			}
		});

		Button button_color_15 = (Button) mView.findViewById(R.id.button_color_15);
		button_color_15.setBackgroundColor(Habit.COLORS[15]);
		button_color_15.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(15);
				}				
				dismiss();
			}
		});

		Button button_color_16 = (Button) mView.findViewById(R.id.button_color_16);
		button_color_16.setBackgroundColor(Habit.COLORS[16]);
		button_color_16.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(16);
				}				
				dismiss();
			}
		});

		Button button_color_17 = (Button) mView.findViewById(R.id.button_color_17);
		button_color_17.setBackgroundColor(Habit.COLORS[17]);
		button_color_17.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(17);
				}				
				dismiss();
			}
		});

		Button button_color_18 = (Button) mView.findViewById(R.id.button_color_18);
		button_color_18.setBackgroundColor(Habit.COLORS[18]);
		button_color_18.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(18);
				}				
				dismiss();
			}
		});

		Button button_color_19 = (Button) mView.findViewById(R.id.button_color_19);
		button_color_19.setBackgroundColor(Habit.COLORS[19]);
		button_color_19.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(19);
				}				
				dismiss();
			}
		});

		Button button_color_20 = (Button) mView.findViewById(R.id.button_color_20);
		button_color_20.setBackgroundColor(Habit.COLORS[20]);
		button_color_20.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(20);
				}				
				dismiss();
			}
		});

		Button button_color_21 = (Button) mView.findViewById(R.id.button_color_21);
		button_color_21.setBackgroundColor(Habit.COLORS[21]);
		button_color_21.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(21);
				}				
				dismiss();
			}
		});

		Button button_color_22 = (Button) mView.findViewById(R.id.button_color_22);
		button_color_22.setBackgroundColor(Habit.COLORS[22]);
		button_color_22.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(22);
				}				
				dismiss();
			}
		});

		Button button_color_23 = (Button) mView.findViewById(R.id.button_color_23);
		button_color_23.setBackgroundColor(Habit.COLORS[23]);
		button_color_23.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(23);
				}				
				dismiss();
			}
		});

		Button button_color_24 = (Button) mView.findViewById(R.id.button_color_24);
		button_color_24.setBackgroundColor(Habit.COLORS[24]);
		button_color_24.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(24);
				}				
				dismiss();
			}
		});

		Button button_color_25 = (Button) mView.findViewById(R.id.button_color_25);
		button_color_25.setBackgroundColor(Habit.COLORS[25]);
		button_color_25.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(25);
				}				
				dismiss();
			}
		});

		Button button_color_26 = (Button) mView.findViewById(R.id.button_color_26);
		button_color_26.setBackgroundColor(Habit.COLORS[26]);
		button_color_26.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(26);
				}				
				dismiss();
			}
		});

		Button button_color_27 = (Button) mView.findViewById(R.id.button_color_27);
		button_color_27.setBackgroundColor(Habit.COLORS[27]);
		button_color_27.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(27);
				}				
				dismiss();
			}
		});

		Button button_color_28 = (Button) mView.findViewById(R.id.button_color_28);
		button_color_28.setBackgroundColor(Habit.COLORS[28]);
		button_color_28.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(28);
				}				
				dismiss();
			}
		});

		// Index 29 is the highest index read from Habit.COLORS, so the array must hold at least
		// thirty entries, or building the dialog throws ArrayIndexOutOfBoundsException.
		Button button_color_29 = (Button) mView.findViewById(R.id.button_color_29);
		button_color_29.setBackgroundColor(Habit.COLORS[29]);
		button_color_29.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorSelected(29);
				}				
				dismiss();
			}
		});


		
		// create() only builds the dialog; DialogFragment shows it, and each swatch handler's
		// dismiss() closes it through the fragment.
		return builder.create();
	}
	
	/**
	 * Replaces any earlier listener, and passing null turns reporting off while taps still close
	 * the dialog. Register the listener before the dialog is shown, or a tap made earlier is lost.
	 */
	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}
}
