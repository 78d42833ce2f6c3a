/*
 * Collects the states of one service. parse walks the direct children of the states node in
 * document order, builds a ServiceState for each state or final element, and keeps only those that
 * parse. toString(int) concatenates the dumps of the kept states.
 */
package com.ibm.freedom.service.application.parser.service;

import com.ibm.freedom.service.application.parser.Service;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * The workflow stages of a service: its state and final children, in document order.
 */
public class States {

    private final Service mService;

    private final ArrayList<ServiceState> mStates = new ArrayList<ServiceState>();

    public States(Service pService) {
        mService = pService;
    }

    /**
     * Reads the state and final children; stops at the first that fails and returns false.
     *
     * @param pStatesNode the states node
     * @param pFileName file name
     * @return result
     */
    public boolean parse(Node pStatesNode, String pFileName) {
        boolean result = true;
        // The loop condition stops at the first failure, so later children are never read and the
        // list holds only the states before it. Children with any other name, including text and
        // comment nodes, are skipped.
        for (Node child = pStatesNode.getFirstChild(); result && child != null; child = child.getNextSibling()) {
            if ("state".equals(child.getNodeName()) || "final".equals(child.getNodeName())) {
                // state and final elements are both parsed as a ServiceState; nothing in this
                // class records which kind each one came from.
                ServiceState state = new ServiceState(mService);
                result = state.parse(child, pFileName);
                if (result) {
                    mStates.add(state);
                }
            }
        }
        return result;
    }

    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        for (ServiceState state : mStates) {
            buf.append(state.toString(pPadding));
        }
        return buf.toString();
    }
}
