/*
 * Compile-time constants shared across the app: preference and intent extra keys, broadcast action
 * names, server base addresses, folder names, HTTP status codes, limits and a long German privacy
 * statement. Being fields of an interface, every one is implicitly public, static and final, so
 * code reads them by name without an instance. Some values are composed from others, such as
 * DATA_DIR from BASE_DATA_DIR, and FileHelper uses IMG_FOLDER_NAME and DATA_DIR to build its
 * storage paths.
 */
package de.ixririo.gesundernaehrt.common;

public interface IConstants {

	public static final String API_KEY = "YOUR_API_KEY";
	public static final String MASTER_PASSWORD = "YOUR_MASTER_PASSWORD";
	public static final String PREFS_MASTER = "mpw";
	public static final String PREFS_PASSWORD = "password";
	public static final String PREFS_USERNAME = "username";
	public static final int numberOfPagesOnHome = 2;
	public static final String TAG = "SKG_Kind_Essen"; // Für LogCat
	
	//Google Cloud Messaging 
	public static final String PREFS_GCM_REG_ID = "PREFS_GCM_REG_ID";
	public static final String PREFS_GCM_APP_VERSION = "PREFS_GCM_APP_VERSION";
	public static final boolean ENABLE_PUSH_MESSAGES = true;
	public static final String EXTRA_MESSAGE = "msg";
	public static final String EXTRA_START_INDEX = "startIndex";
	public static final String AUDIO_FOLDER_NAME = "recordings";
	/**
	 * FileHelper.getImageFolderPath uses this as the subfolder under the public pictures directory
	 * and as the tag of its log message, so renaming it moves where new photos are stored and
	 * leaves existing ones behind.
	 */
	public static final String IMG_FOLDER_NAME = "photos";
	
	public static final int REMINDER_NOTIFICATION_ID = 87431;
	public static final String REMINDER_DESC_EXTRA_KEY = "DESC";
	public static final String REMINDER_ID_EXTRA_KEY = "ID";
	
	/**
	 * Standard HTTP status 410, Gone.
	 */
	public static final int HTTP_CODE_GONE = 410;
	
	/**
	 * Stored without a trailing slash, so any path appended to it must bring its own leading
	 * slash.
	 */
	public static final String BASE_URL4GEO_SEARCH = "https://backend.app.example";
	
	public static final String INTENT_FILTER_PROFILE_CHILD_CHANGED = "pcChanged";
	public static final String INTENT_FILTER_SYNCHRONISATION_ENDED = "syncEnded";
	public static final String INTENT_FILTER_OPEN_PAGE = "openPage";
	/**
	 * Every part is a string literal, so the whole concatenation is a single compile-time
	 * constant; numbered sections are separated by blank lines made of "\n" pairs.
	 */
	public static final String DATENSCHUTZ = "Datenschutzerklärung\n" +
			"(Stand: 19.10.2015)\n" +
			"\n" +
			"Die Berechtigungen der App wurden bereits im App Store und Google Play Store angezeigt und vom Nutzer als Voraussetzung für den Download und die Nutzung der App genehmigt.\n" +
			"\n\n" +
			"1. Anbieter der App und Kontakt\n" +
			"\n" +
			"Beispiel-Stiftung\n" +
			"c/o Beispielklinik\n" +
			"Musterstraße 1\n" +
			"12345 Musterstadt\n" +
			"Telefon: 000 - 0000-00000\n" +
			"Fax: 000 - 0000-00001\n" +
			"E-Mail: kontakt@app.example\n" +
			"\n" +
			"\n" +
			"2. Berechtigungen\n" +
			"\n" +
			"Bei der Installation haben Sie folgenden Berechtigungen zugestimmt:\n" +
			"• Kalender: Zum Speichern von Terminen (iOS)\n" +
			"• Kamera/Fotos: Zur Nutzung der Kamera und des Fototagebuch (iOS & Android)\n" +
			"• Externe Speicherkarte (Lesen/Schreiben): Speichern von Inhalten (Android)\n" +
			"• Internet: Zum Anschauen der Videos (iOS/Android)\n" +
			"• Zugriff auf das Mikrofon (iOS/Android)\n" +
			"\n" +
			"\n" +
			"3. Personenbezogene Daten\n" +
			"\n" +
			"Die vertrauliche Handhabung von persönlichen Daten nehmen wir sehr ernst. " +
			"Die App speichert personenbezogene Daten im Profil und u.a. gesundheitliche Daten im Tagebuch. Das Tagebuch und das Profil sind verschlüsselt und werden ausschließlich auf dem jeweiligen Gerät gespeichert. Eine Nutzung durch andere Apps ist nicht möglich. Es findet demnach keine Erhebung personenbezogener Daten statt; auch werden die Daten im Tagebuch nicht an einen Server übertragen. Die eingegebenen Daten sind somit vor dem Zugriff Dritter geschützt. Es wird sichergestellt, dass keine personenbezogenen Daten über HTTP-GET-Parameter übertragen werden.\n" +
			"Folgende Daten werden auf dem Gerät gespeichert:\n" +
			"• Tagebuch (Gewicht, Aktivitäten, Notizen, Termine, Fotos, Sprachaufnahmen, Ernährungsdaten),\n" +
			"• Erinnerungen,\n" +
			"• Profildaten (Name des Kindes/der Kinder, Körpergröße und -gewicht, Name und Email des Vaters).\n" +
			"\n" +
			"\n" +
			"4. Datenübertragung anonymisierter Nutzungsdaten\n" +
			"\n" +
			"Die App übermittelt anonymisierte statistische Nutzerdaten an die Server des Betreibers, um erfassen zu können, welche Inhalte und Funktionen stark und welche weniger stark genutzt werden. Diese Funktion dient der Verbesserung und der Weiterentwicklung der App. Die Daten sind dabei so anonymisiert, dass ein Rückschluss auf eine konkrete Einzelperson bzw. ein einzelnes Gerät nicht möglich ist. Diese Funktion kann vom Nutzer abgeschaltet werden. Dazu unter „Einstellungen“ den Punkt „Nutzerstatistiken an Server übermitteln“ deaktivieren. " +
			"Es erfolgt eine Übertragung an folgenden Server: https://backend.app.example/.\n" +
			"Unternehmen: Beispiel GmbH/Mittwald CM Service GmbH & Co. KG.\n" +

			"\n" +
			"\n" +
			"5. Datenübertragung\n" +
			"\n" +
			"Die Datenerhebung erfolgt mittels des HyperText Transfer Protocol Secure (HTTPS), das Daten abhörsicher überträgt. Weiterhin wird im Rahmen von HTTPS eingesetzt: Perfect Forward Secrecy, TLS1.2.\n" +
			"\n" +
			"\n" +
			"6. Schutz der auf dem Mobiltelefon gespeicherten Daten\n" +
			"\n" +
			"Der User kann den Zugriff auf die im Gerät gespeicherten Daten (z.B. Tagebuch, Profil, Erinnerungsfunktion) durch einen Code schützen. Wiederholt sei an dieser Stelle darauf hingewiesen, dass derartige Daten nicht auf die Server gelangen, sondern nur im Gerät gespeichert werden.\n" +
			"\n" +
			"\n" +
			"7. Ansprechpartner und weitere Informationen\n" +
			"\n" +
			"Wenn Sie noch Fragen zum Datenschutz im Zusammenhang mit dieser App haben, können Sie sich gerne an uns wenden: kontakt@app.example";
	public static final String URL_PATH = "https://www.surveymonkey.de/r/umfrage_kind_essen";
	
	public static final String BASE_URL = "https://backend.app.example";
	
	/**
	 * Written as day.month.year hour:minute:second, so any code parsing it must use that exact
	 * pattern.
	 */
	public static final String CONTENT_ZIP_TIMESTAMP = "23.10.2015 13:45:00";
	
	public static final int MAX_IMAGE_DIMENSION = 1600;
	public static final String FILESYSTEM_PATH = "";
	public static final String KEYSTORE_PATH = "glks.keystore";
	

	/**
	 * Standard HTTP success status 200.
	 */
	public static final int HTTP_OK = 200;
	
	public final static String SHARED_PREFS_FILE = "prefs";
	public static final int MAX_TRIES_TO_DOWNLOAD = 5;
	/**
	 * Starts and ends with '/', because FileHelper appends it directly to the external files path
	 * without adding a separator.
	 */
	public static final String BASE_DATA_DIR = "/SKG/";
	/**
	 * Resolves to "/SKG/data"; getDataDirectory and getDataDirectoryExists append it to the cached
	 * external storage path, so changing it moves all app data to a new folder.
	 */
	public static final String DATA_DIR = BASE_DATA_DIR + "data";
	
	public static final String SUGGESTIONS_MAIL = "info@foundation.example";
	
	/**
	 * A compile-time boolean, so code branching on it has its branch fixed when the app is built.
	 */
	public static final boolean IS_SKG_APP = true;
	
	public static final String packageSKG = "de.skg.kindundessen";
	public static final String packageAID = "com.uniqueconceptions.babysessen";
	public static final String packageKERN = "de.bayern.kern.schwangerundessen";
	
}
