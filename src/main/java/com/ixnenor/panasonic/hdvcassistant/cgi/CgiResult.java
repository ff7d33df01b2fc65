/*
 * Turns a parsed XML reply into a status code plus a list of per-command results. parseXml takes
 * the first returns element and the first cgireturn inside it, and stores its ret value. Only when
 * that value is 0 does it wrap each cmdreturn element in a CommandResult, in document order.
 * Callers then read cgiReturn, and the results by index or as an array.
 */
package com.ixnenor.panasonic.hdvcassistant.cgi;

import com.ixnenor.panasonic.hdvcassistant.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CgiResult {

    /**
     * Stays -1 until parseXml finds a cgireturn element, so a reply lacking one leaves it at -1.
     */
    private int cgiReturn = -1;

    /**
     * parseXml only appends to this list and never clears it, so parsing twice into one instance
     * keeps the earlier entries.
     */
    private List<CommandResult> commandResultList = new ArrayList<CommandResult>();

    public int getCgiReturn() {
        return cgiReturn;
    }

    public void setCgiReturn(int cgiReturn) {
        this.cgiReturn = cgiReturn;
    }

    public int getCommandResultListSize() {
        return commandResultList.size();
    }

    public CommandResult getCommandResult(int index) {
        CommandResult result;

        // Out-of-range indexes, including any index on an empty list, return null instead of
        // throwing.
        if (index < 0 || index >= commandResultList.size()) {
            result = null;
        } else {
            result = commandResultList.get(index);
        }

        return result;
    }

    public CommandResult[] getAllCommandResults() {
        // toArray fills a new array, so changing that array leaves the list as it was.
        return commandResultList.toArray(new CommandResult[0]);
    }

    public boolean parseXml(Document doc) {
        boolean result = false;

        if (doc != null) {
            // getElementsByTagName searches all descendants, so these tags match at any depth, not
            // only as direct children.
            NodeList returnList = doc.getElementsByTagName("returns");
            if (returnList != null && returnList.getLength() > 0) {
                Element returnsEle = (Element) returnList.item(0);
                if (returnsEle != null) {
                    NodeList cgiReturnList = returnsEle
                            .getElementsByTagName("cgireturn");
                    if (cgiReturnList != null && cgiReturnList.getLength() > 0) {
                        Element cgiReturnEle = (Element) cgiReturnList
                                .item(0);
                        if (cgiReturnEle != null) {
                            cgiReturn = XmlUtil.parseElementInteger(
                                    cgiReturnEle, "ret");

                            // A nonzero CGI return still yields true, with an empty command list.
                            // Here true means the XML had the expected shape, not that the call
                            // succeeded.
                            if (cgiReturn != 0) {
                                result = true;
                            } else {
                                NodeList cmdReturnList = returnsEle
                                        .getElementsByTagName("cmdreturn");
                                if (cmdReturnList != null
                                        && cmdReturnList.getLength() > 0) {
                                    for (int i = 0; i < cmdReturnList
                                            .getLength(); i++) {
                                        CommandResult cmdResult = new CommandResult();
                                        if (cmdResult.parseXml((Element) cmdReturnList
                                                .item(i))) {
                                            commandResultList.add(cmdResult);
                                        } else {
                                            // Returning here keeps the results already added and
                                            // drops the rest.
                                            return false;
                                        }
                                    }
                                }

                                // A zero return with no cmdreturn elements is accepted with an
                                // empty list.
                                result = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static class CommandResult {

        private String commandParam = "";

        private int commandReturn = -1;

        private String commandResult = "";

        public String getCommandParam() {
            return commandParam;
        }

        public void setCommandParam(String commandParam) {
            this.commandParam = commandParam;
        }

        public int getCommandReturn() {
            return commandReturn;
        }

        public void setCommandReturn(int commandReturn) {
            this.commandReturn = commandReturn;
        }

        public String getCommandResult() {
            return commandResult;
        }

        public void setCommandResult(String commandResult) {
            this.commandResult = commandResult;
        }

        public boolean parseXml(Element element) {
            boolean result = false;

            if (element != null) {
                // getAttribute returns an empty string, not null, when the param attribute is
                // absent.
                commandParam = element.getAttribute("param");
                commandReturn = XmlUtil
                        .parseElementInteger(element, "ret");
                commandResult = XmlUtil.parseElement(element, "val");

                result = true;
            }

            return result;
        }
    }
}
