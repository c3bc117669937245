package com.welvelia.android.drawing;

public class Version {

	public int major = 0;
	public int minor = 0;
	public int patch = 0;
	public String suffix = "";

	/**
	 * Interprete la chaine de version pour la transformer en numero de version 4 segments... 
	 *  - Exemple de versions supportees : "1.2.3.4", "1.2.3", "1.2", "1", "1.2.3.4 alpha"
	 * @param version Chaine a decoder
	 */
	public Version(String version) {
		try {
			if (version != null) {
				// Only exactly two space-separated parts yield a suffix. "1.2.3 a b" keeps the
				// spaces, so the patch parse fails and every field stays 0.
				String[] segments = version.split(" ");
				switch (segments.length) {
				case 2:
					suffix = segments[1];
					version = segments[0];
				}

				String numbers[] = version.split("\\.");
				switch (numbers.length) {
				default:
					suffix = numbers[3];
				case 3:
					patch = Integer.parseInt(numbers[2]);
				case 2:
					minor = Integer.parseInt(numbers[1]);
				case 1:
					major = Integer.parseInt(numbers[0]);
					break;
				case 0:
					break;
				}

			}
		} catch (Exception e) {
			// ignore...
		}
	}

	@Override
	public String toString() {
		if (suffix.length() > 0) {
			return major + "." + minor + "." + patch + " " + suffix;
		} else {
			return major + "." + minor + "." + patch;
		}
	}
}
