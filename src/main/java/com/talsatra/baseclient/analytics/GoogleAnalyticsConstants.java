/*
 * Holds the fixed strings used as analytics screen names and event labels, grouped into one nested
 * class per screen or feature. Button-click labels are built once, at class initialization, by
 * appending a fixed suffix to a base name; other event names are plain literals. Each screen class
 * keeps its name private, and Category republishes those names as public fields, so callers read
 * screen names through Category and event labels through the per-screen classes. Every value is a
 * static final string, and nothing here holds mutable state.
 */
package com.talsatra.baseclient.analytics;

/**
 * Has only static members and nested static classes. The nested classes can read one another's
 * private screenName fields because they share this enclosing top-level class, and that is how
 * Category reaches them.
 */
public class GoogleAnalyticsConstants {
    /**
     * Appends "BtnClicked" to the given base name, so "Login" becomes "LoginBtnClicked"; a null
     * argument yields "nullBtnClicked" by Java string concatenation. Fields set from this call are
     * not compile-time constants, so unlike the literal fields they can't be used as switch case
     * labels or annotation values.
     */
    private static String generateButtonClickEventLabel(String buttonName){
        return buttonName+"BtnClicked";
    }

    /**
     * Each screen class with a private screenName is exposed through a matching Category field,
     * here Category.accountScreen.
     */
    public static class AccountScreenEvents{
        /**
         * Initialized from a literal, so it is a compile-time constant that is inlined into the
         * Category field that copies it.
         */
        private static final String screenName = "AccountScreen";
        /**
         * Resolves to "EditUserDetailsBtnClicked"; changing the base string changes the label that
         * is recorded.
         */
        public static final String editUserDetailsButton = generateButtonClickEventLabel("EditUserDetails");
        public static final String changePasswordButton = generateButtonClickEventLabel("ChangePassword");

    }

    /**
     * Its labels come out as "ReleaseNotesBtnClicked" and "TermsOfUseBtnClicked".
     */
    public static class AboutScreenEvents{
        private static final String screenName = "AboutScreen";
        public static final String releaseNotesButton = generateButtonClickEventLabel("ReleaseNotes");
        public static final String termsButton = generateButtonClickEventLabel("TermsOfUse");

    }

    /**
     * Four of these labels are also copied into Category as screen names, so renaming
     * qrReaderButton, qrScannerButton, captureImageButton or captureVideoButton changes those
     * screen names too.
     */
    public static class ActiveChatEvents{
        private static final String screenName = "ActiveChatScreen";
        public static final String sendButton = generateButtonClickEventLabel("SendMessage");
        public static final String callButton= generateButtonClickEventLabel("Call");
        public static final String reassignTicketButton= generateButtonClickEventLabel("ReassignTicket");
        public static final String closeTicketButton = generateButtonClickEventLabel("CloseTicket");
        public static final String videoStreamButton = generateButtonClickEventLabel("StartVideo");
        public static final String qrReaderButton = generateButtonClickEventLabel("QRReader");
        public static final String qrScannerButton = generateButtonClickEventLabel("QRScanner");
        /**
         * Yields "ARButtonBtnClicked", the same string as AnnotationsScreenEvents.sendAsARButton,
         * so the label alone doesn't show which of the two buttons was pressed.
         */
        public static final String arButton = generateButtonClickEventLabel("ARButton");
        /**
         * The base name starts in lower case and ends in "Screen", giving
         * "captureImageScreenBtnClicked"; Category.captureImageScreen reuses this exact value.
         */
        public static final String captureImageButton = generateButtonClickEventLabel("captureImageScreen");
        public static final String captureVideoButton = generateButtonClickEventLabel("captureVideoScreen");
        /**
         * Same value, "SendPictureBtnClicked", as AnnotationsScreenEvents.sendButton.
         */
        public static final String sendPicture = generateButtonClickEventLabel("SendPicture");
        public static final String sendVideo = generateButtonClickEventLabel("SendVideo");
        public static final String contactButton = generateButtonClickEventLabel("Contact");
        /**
         * Same value as AnnotationsScreenEvents.addPictureButton, "AddPictureBtnClicked".
         */
        public static final String addPictureButton = generateButtonClickEventLabel("AddPicture");
        /**
         * "GlassesLoginBtnClicked" is also produced by
         * ConnectGlassesScreenEvents.glassesLoginButton and SettingsScreenEvents.glassesLogin.
         */
        public static final String glassesLoginButton = generateButtonClickEventLabel("GlassesLogin");
        public static final String annotationsViewButton = generateButtonClickEventLabel("AnnotationsView");


    }

    public static class ActiveTicketScreenEvents{
        private static final String screenName = "ActiveTicketsScreen";
        public static final String reassignTicketButton = generateButtonClickEventLabel("OuterDialogReassignTicket ");
        /**
         * The "OuterDialog" prefix keeps these labels distinct from ActiveChatEvents' reassign and
         * close labels, which are built from "ReassignTicket" and "CloseTicket".
         */
        public static final String closeTicketButton = generateButtonClickEventLabel("OuterDialogCloseTicket");

    }

    /**
     * Classes that hold only a screenName define no event labels; their one value is read through
     * Category.
     */
    public static class AddNewSceneScreenEvents{
        private static final String screenName = "AddNewSceneScreen";

    }

    public static class AddNewSiteScreenEvents{
        private static final String screenName = "AddNewSiteScreen";

    }

    public static class AnnotationsScreenEvents{
        /**
         * The screen name is "EditPicture" rather than something taken from the class name, and
         * Category.annotationsScreen carries that value.
         */
        private static final String screenName = "EditPicture";
        public static final String undoButton = generateButtonClickEventLabel("Undo");
        public static final String redoButton = generateButtonClickEventLabel("Redo");
        public static final String deleteAnnotationButton = generateButtonClickEventLabel("Delete");
        public static final String duplicateAnnotationButton = generateButtonClickEventLabel("Duplicate");
        public static final String massDeleteAnnotationButton = generateButtonClickEventLabel("MassDelete");
        public static final String addAnnotationTextButton = generateButtonClickEventLabel("AddText");
        public static final String addAnnotationSquareButton = generateButtonClickEventLabel("AddSquare");
        public static final String addAnnotationCircleButton = generateButtonClickEventLabel("AddCircle");
        public static final String addAnnotationArrowButton = generateButtonClickEventLabel("AddArrow");
        public static final String addAnnotationFreeDrawButton = generateButtonClickEventLabel("FreeDraw");
        public static final String sendButton = generateButtonClickEventLabel("SendPicture");
        public static final String sendAsDiagramButton = generateButtonClickEventLabel("SendAsDiagram");
        /**
         * Same "ARButtonBtnClicked" value as ActiveChatEvents.arButton.
         */
        public static final String sendAsARButton = generateButtonClickEventLabel("ARButton");
        /**
         * Base "HQ" gives "HQBtnClicked", a separate string from the plain originalSizeImageSent
         * event below.
         */
        public static final String sendAsOriginalButton = generateButtonClickEventLabel("HQ");
        public static final String editDescriptionSaveButton = generateButtonClickEventLabel("EditImageDescription");
        /**
         * Yields "StepsBtnClicked".
         */
        public static final String addSteps= generateButtonClickEventLabel("Steps");

        public static final String layerChangeButton = generateButtonClickEventLabel("LayerChange");
        public static final String colorPickerButton = generateButtonClickEventLabel("ColorPicker");
        public static final String addPictureButton = generateButtonClickEventLabel("AddPicture");
        public static final String editDescriptionButton = generateButtonClickEventLabel("EditDescription");


        /**
         * These three skip the generator, so they have no "BtnClicked" suffix and are compile-time
         * constants.
         */
        public static final String originalSizeImageSent = "OriginalSizeImageSent";
        public static final String colorPicked = "ColorPicked";
        public static final String freeDrawAnnotationAdded = "FreeDrawAnnotationCreated";

    }

    public static class AnnotationsViewCaptureScreenEvents{
        private static final String screenName = "AnnotationsViewCaptureScreen";

    }

    public static class AnnotationsViewMainScreenEvents{
        private static final String screenName = "AnnotationsViewMainScreen";

    }

    public static class AnnotationsViewMessageScreenEvents{
        private static final String screenName = "AnnotationsViewMessageScreen";

    }

    public static class ArSceneScreenEvents{
        private static final String screenName = "ArScene";

    }

    /**
     * Has no screenName, as with BasicChatEvents, MemoEvents, NavigatorTabEvents and SharedEvents,
     * so Category has no entry for this group.
     */
    public static class BaseTicketScreenEvents{
        /**
         * Click and long-click are plain literals; only ticketInfoButton gets the button suffix.
         */
        public static final String ticketClicked = "TicketClicked";
        public static final String ticketLongClicked = "TicketLongClicked";
        public static final String ticketInfoButton = generateButtonClickEventLabel("OuterDialogTicketInfo");
    }

    public static class BasicChatEvents{
        /**
         * Yields "TicketInfoBtnClicked", distinct from BaseTicketScreenEvents'
         * "OuterDialogTicketInfoBtnClicked".
         */
        public static final String ticketInfoButton= generateButtonClickEventLabel("TicketInfo");

    }

    /**
     * Republishes the private screen names as public fields. Fields that copy a screenName are
     * constant expressions, so reading them doesn't run the source class's initializer. The last
     * four fields copy button labels instead, so initializing Category first initializes
     * ActiveChatEvents.
     */
    public static class Category {

        /**
         * Resolves to "TicketDetails" through the inlined private constant.
         */
        public static final String ticketDetailsScreen = TicketDetailsScreenEvents.screenName;
        public static final String requestTicketsScreen = RequestTicketScreenEvents.screenName;
        public static final String activeTicketsScreen = ActiveTicketScreenEvents.screenName;
        public static final String historyTicketsScreen = HistoryTicketScreenEvents.screenName;
        public static final String reportBugScreen = ReportBugScreenEvents.screenName;
        public static final String suggestFeatureScreen = SuggestFeatureScreenEvents.screenName;
        public static final String requestChatScreen = TicketRequestChatEvents.screenName;
        public static final String annotationsScreen = AnnotationsScreenEvents.screenName;
        public static final String activeChatScreen = ActiveChatEvents.screenName;
        public static final String videoSettingsScreen = VideoSettingsScreenEvents.screenName;
        public static final String connectGlassesToInternetScreen = ConnectGlassesToInternetScreen.screenName;
        public static final String historyChatScreen = HistoryChatEvents.screenName;
        public static final String connectGlassesScreen = ConnectGlassesScreenEvents.screenName;
        public static final String settingsScreen = SettingsScreenEvents.screenName;
        public static final String notificationsScreen = AboutScreenEvents.screenName;
        public static final String addNewSceneScreen = AddNewSceneScreenEvents.screenName;
        public static final String addNewSiteScreen = AddNewSiteScreenEvents.screenName;
        public static final String sceneDetailsScreen = SceneDetailsScreenEvents.screenName;
        public static final String selectSiteScreen = SelectSiteScreenEvents.screenName;
        public static final String siteDetailsScreen = SiteDetailsScreenEvents.screenName;
        public static final String aboutScreen = AboutScreenEvents.screenName;
        public static final String accountScreen = AccountScreenEvents.screenName;

        /**
         * Resolves to "MainTabsScreen"; the field name and the value differ.
         */
        public static final String mainTicketsScreen = MainTicketScreenEvents.screenName;
        public static final String liveVideoScreen = LiveVideoScreenEvents.screenName;
        public static final String knowledgeScreen = KnowledgeScreenEvents.screenName;
        public static final String knowledgeFolderScreen = KnowledgeFolderScreenEvents.screenName;
        public static final String leaveFeedbackScreen = LeaveFeedbackScreenEvents.screenName;
        public static final String contactUsScreen = ContactUsScreenEvents.screenName;
        public static final String termsOfUseScreen = TermsOfUseScreenEvents.screenName;
        public static final String reassignTicketScreen = ReassignTicketScreenEvents.screenName;
        public static final String forgotPasswordScreen = ForgotPasswordScreenEvents.screenName;
        public static final String arSceneScreen = ArSceneScreenEvents.screenName;
        public static final String nodeTagsListScreen = NodeTagListScreenEvents.screenName;

        public static final String sceneTagsListScreen = SceneTagListScreenEvents.screenName;

        public static final String loginScreen = LoginScreenEvents.screenName;

        public static final String annotationsViewCaptureScreen = AnnotationsViewCaptureScreenEvents.screenName;
        public static final String annotationsViewMessageScreen = AnnotationsViewMessageScreenEvents.screenName;
        public static final String annotationsViewMainScreen = AnnotationsViewMainScreenEvents.screenName;

        public static final String skeletonGalleryImagesScreen = SkeletonGalleryImagesEvents.screenName;

        public static final String reconnectScreen = ReconnectUserEvents.screenName;

        public static final String tagAttributesListScreen = TagAttributesListScreenEvents.screenName;

        public static final String releaseNotesScreen = ReleaseNotesScreenEvents.screenName;
        public static final String shareMediaScreen = ShareMediaScreenEvents.screenName;
        /**
         * A bare literal with no backing nested class, as is memo below; unlike the other entries,
         * it has no screen class to keep in step with.
         */
        public static final String OfflineSettingsScreen = "OfflineSettingsScreen";
        public static final String ticketCreationInfoScreen = TicketCreationInfoScreenEvents.screenName;
        public static final String ticketCreationRecipientsScreen = TicketCreationRecipientsScreenEvents.screenName;
        public static final String memo = "Memo";

        /**
         * These screen names are the ActiveChatEvents button labels themselves, for example
         * "QRReaderBtnClicked", so unlike the other categories they end in "BtnClicked".
         */
        public static final String qrReaderScreen = ActiveChatEvents.qrReaderButton;
        public static final String qrScannerScreen = ActiveChatEvents.qrScannerButton;
        public static final String captureImageScreen = ActiveChatEvents.captureImageButton;
        public static final String captureVideoScreen = ActiveChatEvents.captureVideoButton;

    }

    public static class ContactUsScreenEvents{
        private static final String screenName = "ContactUsScreen";
        /**
         * Yields "ReportBugBtnClicked"; the screen name "ReportBugScreen" lives separately in
         * ReportBugScreenEvents.
         */
        public static final String reportBugButton = generateButtonClickEventLabel("ReportBug");
        public static final String suggestFeatureButton = generateButtonClickEventLabel("SuggestFeature");
        public static final String leaveFeedbackButton = generateButtonClickEventLabel("LeaveFeedback");

    }

    public static class ConnectGlassesScreenEvents{
        private static final String screenName = "ConnectGlassesScreen";
        public static final String glassesLoginButton = generateButtonClickEventLabel("GlassesLogin");
        /**
         * Yields "ConnectGlassesToInternetBtnClicked".
         */
        public static final String connectGlassesToInternetButton = generateButtonClickEventLabel("ConnectGlassesToInternet");


    }

    /**
     * Category.connectGlassesToInternetScreen reads this class's screenName.
     */
    public static class ConnectGlassesToInternetScreen{
        private static final String screenName = "ConnectGlassesToInternetScreen";
        /**
         * Base "Hotspot" gives "HotspotBtnClicked"; MainTicketScreenEvents.hotspotToggleButton is
         * a different string, "HotspotToggleBtnClicked".
         */
        public static final String connectToHotspotButton = generateButtonClickEventLabel("Hotspot");

    }

    public static class ForgotPasswordScreenEvents{
        private static final String screenName = "ForgotPasswordScreen";

    }

    public static class HistoryChatEvents{
        private static final String screenName = "HistoryChatScreen";
        /**
         * Yields "ReopenTicketBtnClicked", distinct from HistoryTicketScreenEvents'
         * "OuterDialogReopenTicketBtnClicked".
         */
        public static final String reopenTicketButton = generateButtonClickEventLabel("ReopenTicket");
    }

    public static class HistoryTicketScreenEvents{
        private static final String screenName = "HistoryTicketsScreen";
        /**
         * A plain literal event rather than a button label, so it has no suffix.
         */
        public static final String pageRequest = "HistoryTicketsPageRequest";
        public static final String reopenTicketButton = generateButtonClickEventLabel("OuterDialogReopenTicket");
    }

    public static class KnowledgeFolderScreenEvents{
        private static final String screenName = "KnowledgeFolderScreen";

    }

    public static class KnowledgeScreenEvents{
        private static final String screenName = "KnowledgeScreen";
        /**
         * "SendToTicket" bypasses the generator and is used as written.
         */
        public static final String knowledgeSendToTicket = "SendToTicket";

    }

    public static class LeaveFeedbackScreenEvents{
        private static final String screenName = "LeaveFeedbackScreen";

    }

    public static class LiveVideoScreenEvents{
        private static final String screenName = "LiveVideoScreen";
        /**
         * Yields "SnapshotBtnClicked"; closeVideoButton yields "CloseVideoBtnClicked".
         */
        public static final String takeSnapShotButton = generateButtonClickEventLabel("Snapshot");
        public static final String closeVideoButton = generateButtonClickEventLabel("CloseVideo");

        /**
         * These four are plain literals without the button suffix.
         */
        public static final String navigation = "Navigation";
        public static final String showAR = "ShowAR";
        public static final String fastAR = "FastAR";
        public static final String fastARAnnotationSent = "FastARAnnotationSent";

    }

    public static class LoginScreenEvents{
        private static final String screenName = "LoginScreen";
        /**
         * Login, SSO login, renew, reconnect and security-code confirmation labels all take the
         * "BtnClicked" suffix.
         */
        public static final String loginButton = generateButtonClickEventLabel("Login");
        public static final String ssoLoginButton = generateButtonClickEventLabel("SSOLogin");
        public static final String renewButton = generateButtonClickEventLabel("Renew");
        public static final String reconectButton = generateButtonClickEventLabel("Reconect");
        public static final String confirmSecurityCodeButton = generateButtonClickEventLabel("ConfirmSecurityCode");
    }

    public static class MainTicketScreenEvents{
        private static final String screenName = "MainTabsScreen";
        /**
         * Base names differ from the field names: "GetSupport" and "ProvideSupport" give
         * "GetSupportBtnClicked" and "ProvideSupportBtnClicked".
         */
        public static final String newTicketAsTechButton = generateButtonClickEventLabel("GetSupport");
        public static final String newTicketAsExpertButton = generateButtonClickEventLabel("ProvideSupport");
        public static final String newEndUserTicketButton = generateButtonClickEventLabel("NewEndUserTicket");
        public static final String hotspotToggleButton = generateButtonClickEventLabel("HotspotToggle");
        public static final String settingsButton = generateButtonClickEventLabel("Settings");
        public static final String editAnnotationsButton = generateButtonClickEventLabel("EditAnnotations");


    }

    /**
     * Constant-style names, but the values are plain literals like the rest, with no button suffix
     * and no screen name.
     */
    public static class MemoEvents {

        public static final String EXPERT_ADDED = "ExpertAdded";
        public static final String EXPERT_NOTIFIED_ON_CLOSE = "ExpertNotifiedOnClose";
        public static final String NEW_MEMO_BUTTON_PRESSED = "NewMemo";

    }

    public static class NavigatorTabEvents{
        /**
         * Only directionsButton goes through the generator; the other three fields are bare
         * literals.
         */
        public static final String directionsButton = generateButtonClickEventLabel("Directions");
        public static final String destination = "Destination";
        public static final String userId = "userId";
        public static final String timestamp = "timestamp";

    }

    public static class NodeTagListScreenEvents{
        /**
         * Resolves through Category.nodeTagsListScreen to "NodeTagsList", which has no "Screen"
         * suffix.
         */
        private static final String screenName = "NodeTagsList";

    }

    public static class ReassignTicketScreenEvents{
        /**
         * The screen name "TicketReassignScreen" reverses the word order of the class name.
         */
        private static final String screenName = "TicketReassignScreen";

    }

    public static class ReconnectUserEvents{
        private static final String screenName = "ReconnectScreen";

    }

    public static class ReleaseNotesScreenEvents{
        private static final String screenName = "ReleaseNotesScreen";

    }

    public static class ReportBugScreenEvents{
        private static final String screenName = "ReportBugScreen";

    }

    public static class TicketRequestChatEvents{
        private static final String screenName = "TicketRequestChatScreen";
        /**
         * Yields "AcceptBtnClicked", "DenyBtnClicked" and "DenyDialogOKBtnClicked".
         */
        public static final String acceptButton = generateButtonClickEventLabel("Accept");
        public static final String denyButton = generateButtonClickEventLabel("Deny");
        public static final String denyOkButton = generateButtonClickEventLabel("DenyDialogOK");


    }

    public static class RequestTicketScreenEvents{
        /**
         * The value "TicketRequestsScreen" is distinct from TicketRequestChatEvents'
         * "TicketRequestChatScreen".
         */
        private static final String screenName = "TicketRequestsScreen";

    }

    public static class SceneDetailsScreenEvents{
        private static final String screenName = "SceneDetailsScreen";

    }

    public static class SceneTagListScreenEvents{
        /**
         * Resolves through Category.sceneTagsListScreen to "SceneTagsList".
         */
        private static final String screenName = "SceneTagsList";

    }

    public static class SelectSiteScreenEvents{
        private static final String screenName = "SelectSiteScreen";

    }

    public static class SettingsScreenEvents{
        private static final String screenName = "SettingsScreen";
        /**
         * notificationButton and openNotificationsSettings differ only by the plural in their base
         * names, giving the two distinct labels "NotificationsBtnClicked" and
         * "NotificationBtnClicked".
         */
        public static final String notificationButton = generateButtonClickEventLabel("Notifications");
        public static final String openNotificationsSettings = generateButtonClickEventLabel("Notification");
        public static final String openVideoSettings = generateButtonClickEventLabel("VideoSettings");
        public static final String contactUsButton = generateButtonClickEventLabel("ContactUs");
        public static final String openAboutButton = generateButtonClickEventLabel("About");
        public static final String openAccountSettings = generateButtonClickEventLabel("Account");
        public static final String installGlassesAppButton = generateButtonClickEventLabel("InstallGlassesApp");
        public static final String logoutButton = generateButtonClickEventLabel("Logout");
        /**
         * Same value as ConnectGlassesScreenEvents.glassesLoginButton.
         */
        public static final String glassesLogin = generateButtonClickEventLabel("GlassesLogin");

    }

    public static class ShareMediaScreenEvents{
        private static final String screenName = "ShareMediaScreen";
        /**
         * These selections go through the button generator, giving
         * "TicketSelectedForExtShareBtnClicked" and "TicketSelectedForForwardBtnClicked".
         */
        public static final String selectedTicketToShareMedia = generateButtonClickEventLabel("TicketSelectedForExtShare");
        public static final String selectedTicketToForwardMessages = generateButtonClickEventLabel("TicketSelectedForForward");


    }

    public static class SharedEvents{
        /**
         * Action bar labels have no screen class of their own, so no Category field refers to this
         * class.
         */
        public static final String actionBarBackButton = generateButtonClickEventLabel("ActionBarBack");
        public static final String actionBarNextButton = generateButtonClickEventLabel("ActionBarNext");

    }



    public static class SiteDetailsScreenEvents{
        private static final String screenName = "SiteDetailsScreen";

    }

    public static class SkeletonGalleryImagesEvents{
        /**
         * Category.skeletonGalleryImagesScreen exposes "SkeletonGalleryImagesList".
         */
        private static final String screenName = "SkeletonGalleryImagesList";

    }

    public static class SuggestFeatureScreenEvents{
        private static final String screenName = "SuggestFeatureScreen";

    }

    public static class TagAttributesListScreenEvents{
        /**
         * The screen name "RealtimeTagAttributesList" is not derived from the class name.
         */
        private static final String screenName = "RealtimeTagAttributesList";

    }

    public static class TermsOfUseScreenEvents{
        private static final String screenName = "TermsOfUseScreen";

    }

    public static class TicketCreationInfoScreenEvents{
        private static final String screenName = "TicketCreationInfoScreen";
        /**
         * Yields "CropBtnClicked" and "SendTicketRequestBtnClicked".
         */
        public static final String cropButton = generateButtonClickEventLabel("Crop");
        public static final String sendTicketRequestButton = generateButtonClickEventLabel("SendTicketRequest");
    }

    public static class TicketCreationRecipientsScreenEvents{
        private static final String screenName = "TicketCreationRecipients";
        /**
         * Yields "SelectAllBtnClicked".
         */
        public static final String selectAllButton = generateButtonClickEventLabel("SelectAll");

    }

    public static class TicketDetailsScreenEvents{
        /**
         * "TicketDetails" has no "Screen" suffix, unlike most other screen names.
         */
        private static final String screenName = "TicketDetails";
        /**
         * Yields "EditBtnClicked".
         */
        public static final String editButton = generateButtonClickEventLabel("Edit");

    }

    public static class VideoSettingsScreenEvents{
        private static final String screenName = "VideoSettingsScreen";
        /**
         * All three events here are plain literals describing setting changes, not button labels.
         */
        public static final String enableVideoStateChange = "VideoStreamingEnabledStateChange";
        public static final String videoQualityChange = "VideoQualityChange";
        public static final String videoSourceChange = "VideoStreamSourceChange";
    }
}
