package unnamed;

import com.obvono.common.R;

/**
 * String resources of the library.
 */

public class Strings {

    public static final int ratingStarDescription = R.string.rating_star_description;
}
