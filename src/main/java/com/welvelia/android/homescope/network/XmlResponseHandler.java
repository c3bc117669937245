package com.welvelia.android.homescope.network;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.core.task.CancelableTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de base pour parser les retours XML
 *
 */
public abstract class XmlResponseHandler extends DefaultHandler {

    private static final Logger log = LoggerFactory.getLogger(XmlResponseHandler.class);

    /**
     * Parser reports are dropped. How parsing goes on after a fatal error is up to the parser.
     */
    static class SilentErrorHandler implements ErrorHandler {

        @Override
        public void error(SAXParseException p_exception) {
        }

        @Override
        public void fatalError(SAXParseException p_exception) {
        }

        @Override
        public void warning(SAXParseException p_exception) {
        }
    }

    /**
     * Permet de retourner la valeur du buffer en entier
     * @param p_buffer Données convertie en chaine
     * @param p_defaultValue Valeur pour défaut
     * @return int Valeur du buffer
     */
    protected static int parseIntOr(final StringBuilder p_buffer, int p_defaultValue) {
        // "12" gives 12. An empty, non-numeric or padded value such as " 12" gives the default,
        // because parseInt does not trim.
        int value = p_defaultValue;
        if (p_buffer.length() > 0) {
            try {
                value = Integer.parseInt(p_buffer.toString());
            } catch (Exception e) {
                // Rien à faire
            }
        }
        return value;
    }

    /**
     * A missing attribute or a non-numeric value gives the default.
     */
    protected static int getIntAttribute(Attributes p_atts, String p_attName, int p_defaultValue) {
        int value = p_defaultValue;
        try {
            final String rawValue = p_atts.getValue(p_attName);
            if (rawValue != null) {
                value = Integer.parseInt(rawValue);
            }
        } catch (Exception e) {
            // Rien à faire
        }
        return value;
    }

    /**
     * Same rules as parseIntOr, for long values.
     */
    protected static long parseLongOr(final StringBuilder p_buffer, long p_defaultValue) {
        long value = p_defaultValue;
        if (p_buffer.length() > 0) {
            try {
                value = Long.parseLong(p_buffer.toString());
            } catch (Exception e) {
                // Rien à faire
            }
        }
        return value;
    }

    /**
     * Empty text gives the default, so an empty element never yields "".
     */
    protected static String textOr(final StringBuilder p_buffer, String p_defaultValue) {
        return (p_buffer.length() > 0) ? p_buffer.toString() : p_defaultValue;
    }

    /**
     * A missing attribute gives the default. An empty attribute is returned as "".
     */
    protected static String getStringAttribute(Attributes p_atts, String p_attName, String p_defaultValue) {
        String value = p_defaultValue;
        try {
            final String rawValue = p_atts.getValue(p_attName);
            if (rawValue != null) {
                value = rawValue;
            }
        } catch (Exception e) {
            // Rien à faire
        }
        return value;
    }

    /**
     * Only HTTP 200 passes. A null connection, -1 or any other code, even 204, raises code -1.
     */
    public static void checkResponse(HttpURLConnection p_connection) throws ServiceException {

        final int responseCode;

        if (p_connection == null) {
            // La connexion n'est pas établie
            throw new HomeCommandException(-1);
        }

        try {
            // Récupération du code d'erreur
            responseCode = p_connection.getResponseCode();

            if (responseCode == -1) {
                // La connexion n'est pas établie
                throw new HomeCommandException(-1);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                // Exception de code d'erreur
                throw new HomeCommandException(-1);
            }
        } catch (IOException p_exception) {
            // Exception de code d'erreur
            throw new HomeCommandException(-1, p_exception);
        }
    }

    /**
     * Exceptions are ignored, including a null p_json. Under org.json a null value leaves the key
     * absent.
     */
    protected static void putJson(JSONObject p_json, String p_tag, Object p_value) {
        try {
            p_json.put(p_tag, p_value);
        } catch (final Exception e) {
            // Erreur de parsing
        }
    }

    /**
     * Désactive la résolution des entités externes lorsque le parseur le permet
     * @param p_xmlReader Parseur SAX
     */
    private static void disableExternalEntities(XMLReader p_xmlReader) {
        // Each feature is set in its own try, so an unsupported one does not stop the other from
        // being disabled.
        try {
            p_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException e) {
            // Fonctionnalité non supportée par ce parseur
        }
        try {
            p_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // Fonctionnalité non supportée par ce parseur
        }
    }

    /**
     * Decodes the given stream with p_charset and returns true or throws. The stream is closed in
     * every case.
     */
    public boolean parseStream(java.io.InputStream p_inputStream, String p_charset, CancelableTask.RequestListener p_requestListener)	throws ServiceException {
        InputStream inputStream = p_inputStream;

        try {
            // Creation du parseur SAX
            // The handlers match on localName, which a SAX parser fills in only when namespace aware.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            disableExternalEntities(xmlReader);

            xmlReader.setContentHandler(this);
            xmlReader.setErrorHandler(new SilentErrorHandler());

            // The listener gets the stream before parsing starts.
            if (p_requestListener != null) {
                p_requestListener.stream = inputStream;
            }

            // Traitement de l'input stream et parsing
            Reader reader = new InputStreamReader(inputStream, p_charset);

            xmlReader.parse(new InputSource(reader));

            xmlReader.setErrorHandler(new SilentErrorHandler());
        } catch (IOException e) {
            // Every failure is reported with the same code, -1.
            throw new HomeCommandException(-1, e);
        } catch (SAXException e) {
            throw new HomeCommandException(-1, e);
        } catch (ParserConfigurationException e) {
            throw new HomeCommandException(-1, e);
        } catch (Exception e) {
            throw new HomeCommandException(-1, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }

        return true;
    }

    /**
     * Appele pour une balise de fermeture
     * @param uri espace de noms
     * @param localName Ordre
     * @param qName Nom complet
     * @return boolean statut traitement
     */
    protected boolean finishTag(String uri, String localName, String qName) {
        // The base handles no tag, so subclasses process every closing tag.
        return false;
    }

    /**
     * Appele pour une balise d'ouverture
     * @param uri espace de noms
     * @param localName Ordre
     * @param qName Nom complet
     * @param attributes Attributs
     * @return boolean statut traitement
     */
    protected boolean openTag(String uri, String localName, String qName, Attributes attributes) {
        // The base handles no tag, so subclasses process every opening tag.
        return false;
    }

    /**
     * The HTTP status is checked before the body is read. The whole body is read into memory, then
     * decompressed and decoded.
     */
    public boolean fetch(HttpURLConnection p_connection, String p_charset, CancelableTask.RequestListener p_requestListener) throws ServiceException {
        InputStream inputStream = null;

        // Vérifie la réponse et lève éventuellement une exception
        checkResponse(p_connection);

        try {
            // Creation du parseur SAX
            // The handlers match on localName, which a SAX parser fills in only when namespace aware.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            disableExternalEntities(xmlReader);

            xmlReader.setContentHandler(this);
            xmlReader.setErrorHandler(new SilentErrorHandler());

            inputStream = p_connection.getInputStream();

            if (p_requestListener != null) {
                p_requestListener.stream = inputStream;
            }

            // Lit toute la réponse en mémoire...
            final byte[] allBytes = HttpUtils.readAllBytes(inputStream);
            final ByteArrayInputStream bais = new ByteArrayInputStream(allBytes);

            // Traitement de l'input stream et parsing
            Reader reader;

            String encoding = p_connection.getContentEncoding();

            // "gzip" must be tested before "zip", because "gzip" also contains "zip".
            if (encoding != null && encoding.contains("gzip")) {
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(bais), p_charset), 4096);
            } else if (encoding != null && encoding.contains("zip")) {
                reader = new BufferedReader(new InputStreamReader(new ZipInputStream(bais), p_charset), 4096);
            } else {
                reader = new BufferedReader(new InputStreamReader(bais, p_charset), 4096);
            }

            xmlReader.parse(new InputSource(reader));

            xmlReader.setErrorHandler(new SilentErrorHandler());
            reader.close();

        } catch (IOException e) {
            throw new HomeCommandException(-1, e);
        } catch (Exception e) {
            throw new HomeCommandException(-1, e);
        } finally {
            // The connection stream is closed even when reading or parsing fails.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }

        return true;
    }

    /**
     * The base never captures text, so all text goes to the subclass buffers.
     */
    protected boolean collectText(char[] p_charArray, int p_pos, int p_length){
        return false;
    }
}
