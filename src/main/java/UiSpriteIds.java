/**
 * Fixed list of ten short codes, with 8 absent, shared as a constant by any implementing class.
 */
public interface UiSpriteIds {

	short[] validCodes = {
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		9,
		10,
		11
	};
}
