/*
 * Maps fixed English interface strings to Russian and German text for display. A static
 * initializer fills one map from each English key to a two-element array. The array holds Russian
 * at index 0 and German at index 1, and t later reads the map together with the static lang field.
 * Callers set lang and then pass the exact English text to t, which returns the translation or
 * falls back to the key itself. In the shown code the map is written only while the class is being
 * initialized and is only read after that.
 */
package lol.yukichat.web;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and static methods, so every caller in the package shares one map and
 * one current language.
 */
final class L {
    /**
     * Keyed by the exact English text, case and punctuation included, so "Cancel" and "cancel"
     * would be different keys. Each value is a new two-element array built by addTranslation. The
     * JVM finishes class initialization, including the static block below, before any thread can
     * call t, so later reads see every entry.
     */
    private static final Map<String, String[]> translations = new HashMap<>();

    /**
     * Argument order is fixed: English key, then Russian, then German. t reads index 0 for
     * "ru" and index 1 for "de", so swapping the last two arguments silently shows the wrong
     * language.
     */
    private static void addTranslation(String en, String ru, String de) {
        // HashMap.put replaces any earlier value, so registering the same English key twice keeps
        // only the last pair of translations. No argument is checked. A null Russian or German
        // string would be stored, and t would later return it as null.
        translations.put(en, new String[]{ru, de});
    }

    static {
        // The map does not keep insertion order, so a new entry can go anywhere in this block.
        // Each key must match, character for character, the text callers pass to t; otherwise t
        // quietly returns the English text with no error.
        addTranslation("New tab",
                "\u041d\u043e\u0432\u0430\u044f \u0432\u043a\u043b\u0430\u0434\u043a\u0430",
                "Neuer Tab");
        // "Private tab" and the shorter "Private" further down are separate keys with their own
        // arrays. Lookup is whole-string, so one never stands in for the other.
        addTranslation("Private tab",
                "\u041f\u0440\u0438\u0432\u0430\u0442\u043d\u0430\u044f",
                "Privater Tab");
        addTranslation("Bookmarks",
                "\u0417\u0430\u043a\u043b\u0430\u0434\u043a\u0438", "Lesezeichen");
        addTranslation("History",
                "\u0418\u0441\u0442\u043e\u0440\u0438\u044f", "Verlauf");
        addTranslation("Downloads",
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0438", "Downloads");
        // This entry and "Search" further down hold the same Russian and German text but stay
        // separate keys, so each English string must be registered on its own.
        addTranslation("Find in page",
                "\u041d\u0430\u0439\u0442\u0438",
                "Suchen");
        addTranslation("Desktop site",
                "\u0412\u0435\u0440\u0441\u0438\u044f \u0434\u043b\u044f \u041f\u041a",
                "Desktop-Seite");
        addTranslation("Settings", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Einstellungen");
        // "Send to PC" and "Sent to your PC" differ by more than one word. A caller that passes
        // the wrong one gets that entry's translation, or the English text if it matches neither.
        addTranslation("Send to PC", "\u041d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440", "An PC senden");
        // The compiler turns Unicode escapes such as the one in the German text into characters
        // before parsing. The resulting strings are therefore the same whatever encoding the
        // source file is read in.
        addTranslation("Open a page first",
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443",
                "\u00d6ffne zuerst eine Seite");
        addTranslation("Sign in first",
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435",
                "Melde dich zuerst an");
        addTranslation("Sent to your PC",
                "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440",
                "An deinen PC gesendet");
        addTranslation("Couldn't send",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c",
                "Senden fehlgeschlagen");
        addTranslation("Tab from your PC",
                "\u0412\u043a\u043b\u0430\u0434\u043a\u0430 \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430",
                "Tab von deinem PC");
        // "Open", "Open in" and "Open with" are three distinct keys. There is no prefix matching,
        // so t("Open in") never falls back to the "Open" entry.
        addTranslation("Open", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c", "\u00d6ffnen");
        addTranslation("Later", "\u041f\u043e\u0437\u0436\u0435", "Sp\u00e4ter");
        addTranslation("Bookmarked",
                "\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0432 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438",
                "Lesezeichen gesetzt");
        addTranslation("Bookmark removed",
                "\u0417\u0430\u043a\u043b\u0430\u0434\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430",
                "Lesezeichen entfernt");
        addTranslation("Copy link",
                "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443",
                "Link kopieren");
        addTranslation("Save image",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435",
                "Bild speichern");
        addTranslation("No app can open this link",
                "\u041d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u044d\u0442\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438",
                "Keine App kann diesen Link \u00f6ffnen");
        addTranslation("Share link",
                "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u0441\u0441\u044b\u043b\u043a\u043e\u0439",
                "Link teilen");
        addTranslation("Signed out",
                "\u0412\u044b \u0432\u044b\u0448\u043b\u0438",
                "Abgemeldet");
        addTranslation("Tabs",
                "\u0412\u043a\u043b\u0430\u0434\u043a\u0438",
                "Tabs");
        addTranslation("Private",
                "\u041f\u0440\u0438\u0432\u0430\u0442\u043d\u0430\u044f",
                "Privat");
        // The key ends with the single ellipsis character U+2026, not three periods. For example,
        // t("New group...") written with three dots finds no entry and returns that text
        // unchanged.
        addTranslation("New group\u2026",
                "\u041d\u043e\u0432\u0430\u044f \u0433\u0440\u0443\u043f\u043f\u0430\u2026",
                "Neue Gruppe\u2026");
        addTranslation("Group name",
                "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0433\u0440\u0443\u043f\u043f\u044b",
                "Gruppenname");
        addTranslation("Move to",
                "\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c \u0432",
                "Verschieben nach");
        addTranslation("Remove from group",
                "\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0433\u0440\u0443\u043f\u043f\u044b",
                "Aus Gruppe entfernen");
        addTranslation("Close other tabs",
                "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435",
                "Andere Tabs schlie\u00dfen");
        addTranslation("Close tab",
                "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0432\u043a\u043b\u0430\u0434\u043a\u0443",
                "Tab schlie\u00dfen");
        addTranslation("Cancel",
                "\u041e\u0442\u043c\u0435\u043d\u0430",
                "Abbrechen");
        addTranslation("All",
                "\u0412\u0441\u0435",
                "Alle");
        addTranslation("Translate",
                "\u041f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438",
                "\u00dcbersetzen");
        addTranslation("Show original",
                "\u041e\u0440\u0438\u0433\u0438\u043d\u0430\u043b",
                "Original");
        addTranslation("Install app",
                "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c",
                "App installieren");
        addTranslation("Add to Home screen",
                "\u041d\u0430 \u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u044d\u043a\u0440\u0430\u043d",
                "Zum Startbildschirm");
        addTranslation("Scan QR",
                "\u0421\u043a\u0430\u043d\u0435\u0440 QR",
                "QR scannen");
        addTranslation("Translation isn't available",
                "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                "\u00dcbersetzung nicht verf\u00fcgbar");
        // Like the group entry, this key ends in the U+2026 ellipsis, and the Russian and German
        // values end in it too, so the displayed text keeps its trailing ellipsis.
        addTranslation("Translating\u2026",
                "\u041f\u0435\u0440\u0435\u0432\u043e\u0436\u0443\u2026",
                "\u00dcbersetze\u2026");
        addTranslation("Couldn't translate this page",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443",
                "Seite konnte nicht \u00fcbersetzt werden");
        addTranslation("Your launcher can't add shortcuts",
                "\u041b\u0430\u0443\u043d\u0447\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u044f\u0440\u043b\u044b\u043a\u0438",
                "Dein Launcher unterst\u00fctzt keine Verkn\u00fcpfungen");
        addTranslation("Point at a QR code",
                "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u0430 QR-\u043a\u043e\u0434",
                "Auf einen QR-Code richten");
        addTranslation("Search",
                "\u041d\u0430\u0439\u0442\u0438",
                "Suchen");
        addTranslation("Copy",
                "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
                "Kopieren");
        addTranslation("Download complete",
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430",
                "Download abgeschlossen");
        addTranslation("Download failed",
                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438",
                "Download fehlgeschlagen");
        addTranslation("Open in",
                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432",
                "\u00d6ffnen in");
        addTranslation("Always",
                "\u0412\u0441\u0435\u0433\u0434\u0430",
                "Immer");
        // The lowercase "app" is its own key. Because lookup is case-sensitive, t("App") finds
        // nothing and returns "App".
        addTranslation("app",
                "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438",
                "App");
        // "Links to" and the entry below are stored as sentence fragments with no host or name in
        // them, so t returns only the fragment. Any text placed between or after them must come
        // from the caller.
        addTranslation("Links to",
                "\u0421\u0441\u044b\u043b\u043a\u0438 \u043d\u0430",
                "Links zu");
        addTranslation("will open in the app",
                "\u0431\u0443\u0434\u0443\u0442 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c\u0441\u044f \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438",
                "\u00f6ffnen sich in der App");
        addTranslation("Open with",
                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441 \u043f\u043e\u043c\u043e\u0449\u044c\u044e",
                "\u00d6ffnen mit");
        addTranslation("Sign in with Yuki ID",
                "\u0412\u043e\u0439\u0442\u0438 \u0447\u0435\u0440\u0435\u0437 Yuki ID",
                "Mit Yuki ID anmelden");
        // "Continue as" and the plain "Continue" below are separate entries. The fragment holds no
        // account name, so t returns just these words.
        addTranslation("Continue as",
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043a\u0430\u043a",
                "Weiter als");
        addTranslation("Continue",
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "Weiter");
        addTranslation("Sign-in failed",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043e\u0439\u0442\u0438",
                "Anmeldung fehlgeschlagen");
        addTranslation("Use another account",
                "\u0414\u0440\u0443\u0433\u043e\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442",
                "Anderes Konto");
        addTranslation("Your stuff",
                "\u0412\u0430\u0448\u0435",
                "Deine Daten");
        addTranslation("Passwords",
                "\u041f\u0430\u0440\u043e\u043b\u0438",
                "Passw\u00f6rter");
        addTranslation("Saved on this phone, encrypted",
                "\u0425\u0440\u0430\u043d\u044f\u0442\u0441\u044f \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0432 \u0437\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u043d\u043e\u043c \u0432\u0438\u0434\u0435",
                "Verschl\u00fcsselt auf diesem Handy");
        addTranslation("Site settings",
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0430\u0439\u0442\u043e\u0432",
                "Website-Einstellungen");
        addTranslation("Permissions, apps, site data",
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f, \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u0434\u0430\u043d\u043d\u044b\u0435",
                "Berechtigungen, Apps, Daten");
        addTranslation("Language",
                "\u042f\u0437\u044b\u043a",
                "Sprache");
        addTranslation("Phone language",
                "\u042f\u0437\u044b\u043a \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430",
                "Handysprache");
        addTranslation("Unlock to see saved passwords",
                "\u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0439\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0443\u0432\u0438\u0434\u0435\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u0438",
                "Entsperren, um Passw\u00f6rter zu sehen");
        // A full sentence is a key like any other, so a call site that differs by even the final
        // period or a single word gets the English sentence back untranslated.
        addTranslation("When you sign in on a site, YukiWeb offers to save the password here.",
                "\u041a\u043e\u0433\u0434\u0430 \u0432\u044b \u0432\u0445\u043e\u0434\u0438\u0442\u0435 \u043d\u0430 \u0441\u0430\u0439\u0442, YukiWeb \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c \u0437\u0434\u0435\u0441\u044c.",
                "Wenn du dich anmeldest, bietet YukiWeb an, das Passwort hier zu speichern.");
        addTranslation("no username",
                "\u0431\u0435\u0437 \u043b\u043e\u0433\u0438\u043d\u0430",
                "kein Benutzername");
        addTranslation("Copy password",
                "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c",
                "Passwort kopieren");
        addTranslation("Copy username",
                "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043b\u043e\u0433\u0438\u043d",
                "Benutzername kopieren");
        // "Delete" here and "Clear" further down map to the same German word but are looked up
        // independently. Changing one entry leaves the other as it is.
        addTranslation("Delete",
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
                "L\u00f6schen");
        addTranslation("Delete this password?",
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u044d\u0442\u043e\u0442 \u043f\u0430\u0440\u043e\u043b\u044c?",
                "Dieses Passwort l\u00f6schen?");
        addTranslation("Location",
                "\u0413\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u044f",
                "Standort");
        addTranslation("Notifications",
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                "Benachrichtigungen");
        addTranslation("Cookies across sites",
                "\u041c\u0435\u0436\u0441\u0430\u0439\u0442\u043e\u0432\u044b\u0435 cookie",
                "Website\u00fcbergreifende Cookies");
        // This key also ends in the single ellipsis character, so callers must pass it in that
        // form to get the Russian or German text.
        addTranslation("Loading\u2026",
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026",
                "L\u00e4dt\u2026");
        addTranslation("Sites you give permissions to, or set to open in their app, show up here.",
                "\u0417\u0434\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u0441\u0430\u0439\u0442\u044b \u0441 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f\u043c\u0438 \u0438\u043b\u0438 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u044e\u0449\u0438\u0435\u0441\u044f \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438.",
                "Websites mit Berechtigungen oder App-\u00d6ffnung erscheinen hier.");
        addTranslation("Opens in app",
                "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438",
                "\u00d6ffnet in App");
        addTranslation("Allowed",
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u043e",
                "Erlaubt");
        addTranslation("Blocked",
                "\u0417\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e",
                "Blockiert");
        addTranslation("Block",
                "\u0417\u0430\u043f\u0440\u0435\u0442\u0438\u0442\u044c",
                "Blockieren");
        addTranslation("Allow",
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c",
                "Erlauben");
        addTranslation("Ask every time",
                "\u0421\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u0442\u044c \u043a\u0430\u0436\u0434\u044b\u0439 \u0440\u0430\u0437",
                "Jedes Mal fragen");
        addTranslation("Stop opening links in the app",
                "\u041d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0438 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438",
                "Links nicht mehr in der App \u00f6ffnen");
        // The full sentence here and the shorter "Clear cookies and data for" below are different
        // keys. The shorter one is a fragment that ends before any site name.
        addTranslation("Clear cookies and data for this site",
                "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c cookie \u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u0441\u0430\u0439\u0442\u0430",
                "Cookies und Daten der Website l\u00f6schen");
        addTranslation("Clear cookies and data for",
                "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c cookie \u0438 \u0434\u0430\u043d\u043d\u044b\u0435",
                "Cookies und Daten l\u00f6schen f\u00fcr");
        addTranslation("Clear",
                "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c",
                "L\u00f6schen");
        addTranslation("Cleared",
                "\u041e\u0447\u0438\u0449\u0435\u043d\u043e",
                "Gel\u00f6scht");
        // The question mark is part of the key, so t("Save password") without it returns the
        // English text. The plain "Save" and "Update" buttons are separate entries below.
        addTranslation("Save password?",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c?",
                "Passwort speichern?");
        addTranslation("Update saved password?",
                "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c?",
                "Gespeichertes Passwort aktualisieren?");
        addTranslation("Save",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c",
                "Speichern");
        addTranslation("Update",
                "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c",
                "Aktualisieren");
        addTranslation("Never for this site",
                "\u041d\u0438\u043a\u043e\u0433\u0434\u0430 \u0434\u043b\u044f \u0441\u0430\u0439\u0442\u0430",
                "Nie f\u00fcr diese Website");
        addTranslation("Not now",
                "\u041d\u0435 \u0441\u0435\u0439\u0447\u0430\u0441",
                "Nicht jetzt");
        addTranslation("Sign in as",
                "\u0412\u043e\u0439\u0442\u0438 \u043a\u0430\u043a",
                "Anmelden als");
        // This is the last registered entry. Supporting a third language would mean widening every
        // array built by addTranslation and adding a matching branch in t.
        addTranslation("Search engine",
                "\u041f\u043e\u0438\u0441\u043a\u043e\u0432\u0430\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u0430",
                "Suchmaschine");
    }

    /**
     * Current display language code, read on every t call. Only "en", "ru" and "de" have
     * any effect; any other value makes t return the English key. It is a plain static
     * field with no synchronization, so a change made on one thread is not guaranteed to be seen
     * at once by another.
     */
    static String lang = "en";

    /**
     * Looks up the key first and then picks an array slot from lang. Unknown keys, "en" and any
     * unrecognized language code all return the key unchanged, so t never returns an empty
     * placeholder for a missing entry.
     */
    static String t(String key) {
        // HashMap.get accepts a null key and returns null here, so t(null) reaches the next line
        // and returns null instead of throwing.
        String[] entries = translations.get(key);
        // The missing-entry check runs before lang is read. So an unknown key returns at once even
        // if lang is null, while a known key with a null lang throws NullPointerException at
        // lang.equals.
        if (entries == null || lang.equals("en")) return key;
        // For example, with lang "ru" and key "Cancel", entries is found, the "en" test fails, and
        // this line returns entries[0], the Russian text.
        if (lang.equals("ru")) return entries[0];
        // With lang "de" and key "Cancel", the earlier tests fail and this returns entries[1],
        // "Abbrechen". The comparison is case-sensitive, so "DE" does not match and falls through.
        if (lang.equals("de")) return entries[1];
        // Reached for any other code, such as "fr" or "DE". For example, t("Cancel") with lang
        // "fr" returns "Cancel".
        return key;
    }
}
