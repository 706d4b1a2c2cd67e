/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import byps.RemoteException;

/** Calls of the repository service; implemented by LocalIXService. */
public interface IXConnIXServicePortIF_2 {

    EditInfo createSord(String parentId, String maskId, EditInfoZ editInfoZ) throws RemoteException;
    EditInfo createDoc(String parentId, String maskId, String docTemplate, EditInfoZ editInfoZ) throws RemoteException;
    int checkinSord(Sord sord, SordZ sordZ, LockZ unlockZ) throws RemoteException;
    Sord checkoutSord(String objId, SordZ sordZ, LockZ lockZ) throws RemoteException;
    EditInfo checkoutSord(String objId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException;
    EditInfo checkoutDoc(String objId, String docId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException;
    EditInfo changeSordMask(Sord sord, String maskId, EditInfoZ editInfoZ) throws RemoteException;
    int[] checkinSordPath(String parentId, Sord[] sords, SordZ sordZ) throws RemoteException;
    boolean refSord(String oldParentId, String newParentId, String objId, int manSortIdx) throws RemoteException;
    void linkSords(String fromId, String[] toIds, LinkSordZ linkSordZ) throws RemoteException;
    boolean deleteSord(String parentId, String objId, LockZ unlockZ, DeleteOptions deleteOptions) throws RemoteException;

    Document checkinDocBegin(Document document) throws RemoteException;
    Document checkinDocEnd(Sord sord, SordZ sordZ, Document document, LockZ unlockZ) throws RemoteException;

    DocMask checkoutDocMask(String maskId, DocMaskZ docMaskZ, LockZ lockZ) throws RemoteException;
    Aspect checkoutAspect(String aspectId, AspectZ aspectZ, LockZ lockZ) throws RemoteException;

    FindResult findFirstSords(FindInfo findInfo, int max, SordZ sordZ) throws RemoteException;
    FindResult findNextSords(String searchId, int idx, int max, SordZ sordZ) throws RemoteException;
    FindResult findFirstWorkflows(FindWorkflowInfo findInfo, int max, WFDiagramZ diagramZ) throws RemoteException;
    FindResult findNextWorkflows(String searchId, int idx, int max) throws RemoteException;
    void findClose(String searchId) throws RemoteException;

    MapData checkoutMap(String domainName, String objId, String[] keyNames, LockZ lockZ) throws RemoteException;
    void checkinMap(String domainName, String objId, int objIdInt, KeyValue[] items, LockZ unlockZ) throws RemoteException;

    Keyword[] checkoutKeywords(String[] ids, KeywordZ keywordZ, int max, LockZ lockZ) throws RemoteException;
    void checkinKeywords(Keyword[] keywords, LockZ unlockZ) throws RemoteException;
    void deleteKeywords(String[] ids, LockZ unlockZ) throws RemoteException;
    KeywordsDynamicResult checkoutKeywordsDynamic(KeywordsDynamicInfo info) throws RemoteException;

    Any executeRegisteredFunction(String functionName, Any param) throws RemoteException;
    String executeRegisteredFunctionString(String functionName, String param) throws RemoteException;

    int startWorkFlow(String templateId, String flowName, String objId) throws RemoteException;
    WFDiagram checkoutWorkFlow(String flowId, WFTypeZ typeZ, WFDiagramZ diagramZ, LockZ lockZ) throws RemoteException;
    int checkinWorkFlow(WFDiagram wf, WFDiagramZ diagramZ, LockZ unlockZ) throws RemoteException;
    ServerInfo getServerInfo() throws RemoteException;
    UserInfo[] checkoutUsers(String[] ids, CheckoutUsersZ checkoutUsersZ, LockZ lockZ) throws RemoteException;
    CounterInfo[] checkoutCounters(String[] names, boolean incrementCounters, LockZ lockZ) throws RemoteException;
}
