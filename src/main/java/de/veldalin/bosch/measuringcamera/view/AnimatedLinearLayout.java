package de.veldalin.bosch.measuringcamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A toolbar or menu that fades in when shown and is taken out of the layout when hidden.
 */
public class AnimatedLinearLayout extends LinearLayout {

	public AnimatedLinearLayout(Context context) {
		super(context);
	}

	public AnimatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		// Fades only when becoming visible, so repeated show calls don't restart the animation.
		if (!isVisible()) {
			setVisibility(VISIBLE);
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		}
	}

	public void hide() {
		// GONE frees the space in the layout. Hiding has no fade.
		setVisibility(GONE);
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}
}
