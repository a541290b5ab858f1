/*
 * Groups the image, shadow, dark and lock views of one item.
 */
package puzzles.engine;

import android.widget.ImageView;

public class HolderView {
	ImageView image;
	ImageView shadow;
	ImageView dark;
	ImageView lock;
}
