// Stand-in for the Mule runtime API: makes messages for people.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

    private I18nMessageFactory() {
    }

    public static I18nMessage createStaticMessage(String message) {
        return new I18nMessage(message);
    }
}
