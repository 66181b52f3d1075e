package net.sf.torlevia.rhino;

/**
 * Stand-in for the engine's step-to-English translator: only the member the program calls.
 * translate turns each API call of a step into words, e.g. _click(_link("Login")) gives
 * click link "Login".
 */
public class SahiToEnglishTranslator {

	public String translate(String step) {
		if (step == null) {
			return null;
		}
		String english = step.replaceAll("_([A-Za-z]\\w*)\\s*\\(", "$1 ").replaceAll("[();]", " ").replaceAll(",", " ");
		return english.replaceAll("\\s+", " ").trim();
	}
}
