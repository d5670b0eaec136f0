/*
 * Extends the base fragment callback with the station's contact actions. getContactActions gives
 * fragments one object that opens each social page and WhatsApp.
 */
package app.interfaces;

import callback.RadioXdevelInterface;

/**
 * Host interface with the contact actions.
 */
public interface RadioTelveniaInterface extends RadioXdevelInterface {

    ContactActions getContactActions();

    /**
     * Opens the station's social pages and WhatsApp.
     */
    interface ContactActions {

        void openFacebook(String id, String url);

        void openTiktok(String url);

        void openTwitter(String url);

        void openYoutube(String url);

        void openInstagram(String url);

        void openWhatsapp();
    }
}
