package unnamed;

import com.obvono.common.R;

/**
 * The RatingView attribute array and the index of each attribute in it.
 */

public class Styleable {

    public static final int[] RatingView = R.styleable.RatingView;
    public static final int UnselectedIconName = R.styleable.RatingView_unselectedIconName;
    public static final int SelectedIconName = R.styleable.RatingView_selectedIconName;
    public static final int UnselectedColor = R.styleable.RatingView_unselectedColor;
    public static final int SelectedColor = R.styleable.RatingView_selectedColor;
    public static final int StarSize = R.styleable.RatingView_starSize;
    public static final int StarSpacing = R.styleable.RatingView_starSpacing;
    public static final int StarCount = R.styleable.RatingView_starCount;
    public static final int InitialRating = R.styleable.RatingView_initialRating;
    public static final int MinRating = R.styleable.RatingView_minRating;
    public static final int Editable = R.styleable.RatingView_editable;
}
