/*
 * SAX handler that builds a StateFlags record from a LoginResult response and passes it to a
 * ModuleListener when LoginResult closes. startElement creates the record and clears the text
 * buffer. characters accumulates the text that collectText does not take, and endElement copies
 * each known child's text into the record. Authentication errors are caught two ways: an error
 * element with id WRONG_PASSWORD or SSO_BLOCKED raises a flag, and checkError turns that flag, or
 * certain error texts, into HomeCommandException.
 */
package com.welvelia.android.homescope.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.listeners.ModuleListener;
import com.welvelia.android.homescope.model.StateFlags;

public class LoginXmlHandler extends StatusHandler {

    private static final Logger logger = LoggerFactory.getLogger(LoginXmlHandler.class);

    private static final int loginResultHash = "LoginResult".hashCode();

    private static final int authServerErrorHash = "AUTH_SERVER_ERROR".hashCode();

    private static final int subNotMatchedHash = "SUB_NOT_MATCHED".hashCode();

    private static final int invalidRefreshTokenHash = "INVALID_REFRESH_TOKEN".hashCode();

    private ModuleListener listener = null;

    private StateFlags loginResult = null;

    private boolean inLoginResult = false;

    private final StringBuilder text = new StringBuilder();

    /**
     * Set from an error element's id in startElement, so it only affects checkError calls made
     * after that element has started.
     */
    private boolean authError = false;

    public LoginXmlHandler(ModuleListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean checkError(String code, String text) throws ServiceException {
        // Once the flag is set, every call throws code -105 with the given text, ahead of the
        // text-based checks below.
        if (authError) {
            throw new HomeCommandException(-105, text);
        }

        // Texts are matched by hash code. AUTH_SERVER_ERROR, SUB_NOT_MATCHED and
        // INVALID_REFRESH_TOKEN each throw code -101 with the text as detail; anything else goes
        // to the base check.
        if (text != null && text.hashCode() == authServerErrorHash) {
            throw new HomeCommandException(text);
        } else if (text != null && text.hashCode() == subNotMatchedHash) {
            throw new HomeCommandException(text);
        } else if (text != null && text.hashCode() == invalidRefreshTokenHash) {
            throw new HomeCommandException(text);
        }
        return super.checkError(code, text);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!collectText(ch, start, length)) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName != null) {
            if (!finishTag(uri, localName, qName)) {
                // loginResult is created at the same moment inLoginResult is set, so it is never
                // null inside this branch.
                if (inLoginResult) {
                    LoginElement element = LoginElement.fromTag(localName);
                    if (element != null) {
                        switch (element) {
                            case LOGINRESULT:
                                if (listener != null) {
                                    listener.onModuleReceived(loginResult);
                                }
                                break;
                            case XID:
                                // The xid text is stored as-is, without trimming.
                                loginResult.setXid(text.toString());
                                break;
                            case VIDEO:
                                // Each flag child sets true only when its text parses to 1, and
                                // false otherwise. An absent child leaves the record's value
                                // untouched.
                                loginResult.setVideoEnabled(parseIntOr(text, 0) == 1);
                                break;
                            case ALARM:
                                loginResult.setAlarmEnabled(parseIntOr(text, 0) == 1);
                                break;
                            case ENERGY:
                                loginResult.setEnergyEnabled(parseIntOr(text, 0) == 1);
                                break;
                            case COMFORT:
                                loginResult.setComfortEnabled(parseIntOr(text, 0) == 1);
                                break;
                            case AUTOMATION:
                                loginResult.setAutomationEnabled(parseIntOr(text, 0) == 1);
                                break;
                            case FITNESS:
                                loginResult.setFitnessEnabled(parseIntOr(text, 0) == 1);
                                break;
                            case HOMESCOPE:
                                loginResult.setHomescopeAccount(parseIntOr(text, 0) == 1);
                                break;
                            case SSO:
                                loginResult.setSsoAccount(parseIntOr(text, 0) == 1);
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName != null) {
            if (!openTag(uri, localName, qName, attributes)) {
                // Each LoginResult start replaces the record, so a second LoginResult in one
                // document starts from fresh flags.
                if (localName.hashCode() == loginResultHash) {
                    inLoginResult = true;
                    loginResult = new StateFlags();
                }
                text.setLength(0);
            } else if ("error".equals(localName)) {
                String errorId = attributes.getValue("id");
                if ("WRONG_PASSWORD".equals(errorId) || "SSO_BLOCKED".equals(errorId)) {
                    authError = true;
                }
            }
        }
    }

    private static enum LoginElement {
        LOGINRESULT("LoginResult"),
        VIDEO("video"),
        ALARM("alarm"),
        ENERGY("energy"),
        COMFORT("comfort"),
        AUTOMATION("automation"),
        FITNESS("fitness"),
        HOMESCOPE("homescope"),
        SSO("sso"),
        XID("xid");

        private final int labelHash;
        private final String label;

        private LoginElement(final String label) {
            this.label = label;
            this.labelHash = label.hashCode();
        }

        private static final LoginElement[] allValues = LoginElement.values();

        /**
         * Matching compares the precomputed hash and then the label, so tag names are
         * case-sensitive: "Video" returns null.
         */
        public static LoginElement fromTag(final String label) {
            final int hash = label.hashCode();
            for (LoginElement value : allValues) {
                if (value.labelHash == hash && value.label.equals(label)) {
                    return value;
                }
            }
            return null;
        }
    }

}
