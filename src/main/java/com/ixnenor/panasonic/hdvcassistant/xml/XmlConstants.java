package com.ixnenor.panasonic.hdvcassistant.xml;

/**
 * Holds only tag and attribute names, grouped by the XML file they belong to. Renaming a value
 * breaks lookups against that file's real tags, because matching by tag name is case-sensitive.
 */
public class XmlConstants {
    /**
     * Las etiquetas XML para contener las direcciones se manejan
     * con un objeto de la clase ContactsXmlConstants, que es una clase
     * interna dentro de esta clase XmlConstants. Además de información sobre el contacto,
     * este archivo XML contiene etiquetas de modo (normal, NAT o NGN) y de speed dial.
     */
    public static final class ContactsXmlConstants {

        /* Nombres de etiquetas referentes al contenido de la libreta */
        public static final String BOOK_TAG = "Book";
        /**
         * The link tags are separate names with a numeric suffix rather than one repeated tag. A
         * new link needs its own constant.
         */
        public static final String LINK1_TAG = "Link1";
        public static final String LINK2_TAG = "Link2";
        public static final String LINK3_TAG = "Link3";

        /* Nombres de etiquetas referentes a los datos de un contacto */
        public static final String ADDRESS_TAG = "Address";
        /**
         * These names are looked up inside a single Address element. The lookup matches
         * descendants at any depth, so each name must be unique within one contact.
         */
        public static final String ADDRESS_VERSION_TAG = "AddressVersion";
        public static final String CALL_TYPE_TAG = "CallType";
        public static final String ADDRESS_TYPE_TAG = "AddressType";
        public static final String ADDRESS_NAME_TAG = "AddressName";
        public static final String ADDRESS_NUMBER_TAG = "AddressNumber";
        public static final String ADDRESS_KANA_TAG = "AddressKana";
        public static final String ADDRESS_URI_TAG = "AddressURI";

        /* Nombres de etiquetas de modo y speed dial */
        public static final String NORMAL_MODE_TAG = "NormalMode";
        /**
         * The same three strings are repeated in CallHistoryXmlConstants. Changing one copy leaves
         * the other file's lookups on the old name.
         */
        public static final String NAT_MODE_TAG = "NATMode";
        public static final String NGN_MODE_TAG = "NGNMode";
        public static final String SPEED_DIAL_TAG = "SpeedDial";

    }

    /**
     * Las etiquetas XML de las respuestas de los comandos CGI.
     */
    public static final class CgiXmlConstants {

        /* Nombres de las etiquetas XML referentes a CGI */
        public static final String CGI_RETURNS_TAG = "returns";
        public static final String CGI_CGIRETURN_TAG = "cgireturn";
        public static final String CGI_CMD_RETURN_TAG = "cmdreturn";
        /**
         * This is an attribute name, not an element name. Read it with getAttribute, since
         * getElementsByTagName will not find it.
         */
        public static final String CGI_CMD_PARAM_ATTRIBUTE = "param";
        public static final String CGI_RET_TAG = "ret";
        public static final String CGI_VAL_TAG = "val";

    }

    /**
     * Las etiquetas XML para el manejo del historial de llamadas. El archivo XML de historial
     * de llamadas contiene diversas etiquetas para cada llamada en el historial.
     */
    public static final class CallHistoryXmlConstants {

        /* Nombres de las etiquetas XML referentes al historial de llamadas */
        public static final String HIST_TAG = "Hist";
        public static final String CALL_HIST_TAG = "CallHist";
        public static final String HIST_SEND_TAG = "HistSend";
        public static final String HIST_RECV_TAG = "HistRecv";
        public static final String HIST_NUMBER_TAG = "HistNumber";
        public static final String HIST_ENTRY_NO_TAG = "HistEntryNo";
        /**
         * The constant name has no _TAG suffix, unlike its neighbours, but it is still an element
         * name.
         */
        public static final String HIST_CALL_TYPE = "HistCallType";
        public static final String HIST_IP_RATE_TAG = "HistIPRate";
        public static final String HIST_DATE_TAG = "HistDate";
        public static final String HIST_TIME_TAG = "HistTime";
        /**
         * This is read separately from HistDate and HistTime, so one entry can carry the same
         * moment in two forms.
         */
        public static final String HIST_DATE_SEC_TAG = "HistDateSec";
        public static final String HIST_TYPE_TAG = "HistType";
        /**
         * This is also an element name despite the missing _TAG suffix.
         */
        public static final String HIST_CONNECT_MODE = "HistConnectMode";
        public static final String HIST_RESULT_TAG = "HistResult";
        public static final String HIST_DISP_NAME_TAG = "HistDispName";
        public static final String HIST_SESS_ID_TAG = "HistSessID";
        public static final String HIST_ADDRESS_TAG = "HistAddress";
        public static final String HIST_REMOTE_SITE_NUM_TAG = "HistRemoteSitesNum";
        public static final String HIST_PRODUCT_NAME_TAG = "HistProductName";
        public static final String HIST_SETTING_NAME_TAG = "HistSettingName";
        public static final String HIST_DISCON_REASON_TAG = "HistDisconReason";

        /* Nombres de las etiquetas XML de modo */
        public static final String NORMAL_MODE_TAG = "NormalMode";
        /**
         * Duplicates the ContactsXmlConstants mode values; both copies must stay equal if the
         * device uses one tag set.
         */
        public static final String NAT_MODE_TAG = "NATMode";
        public static final String NGN_MODE_TAG = "NGNMode";

    }
}
