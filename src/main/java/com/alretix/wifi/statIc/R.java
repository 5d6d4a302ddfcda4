package com.alretix.wifi.statIc;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int use_dhcp=0x7f020001;
    }
    public static final class id {
        public static final int About_Version_TextView=0x7f070004;
        public static final int Ap_BSSID_EditText=0x7f07000c;
        public static final int Ap_SSID_EditText=0x7f07000b;
        public static final int ImageView01=0x7f070005;
        public static final int LinearLayout01=0x7f070001;
        public static final int LinearLayout02=0x7f070006;
        public static final int LinearLayout03=0x7f070002;
        public static final int RelativeLayout01=0x7f070000;
        public static final int TextView01=0x7f070009;
        public static final int TextView02=0x7f07000a;
        public static final int TextView03=0x7f070007;
        public static final int TextView04=0x7f070008;
        public static final int TextView05=0x7f070003;
        public static final int Toast_AP_TextView=0x7f07000d;
        public static final int Toast_IP_TextView=0x7f07000e;
        public static final int optIPConfigurationDiscard=0x7f070010;
        public static final int optIPConfigurationDone=0x7f07000f;
        public static final int optIPConfigurationFill=0x7f070011;
        public static final int optSettingsHelpAbout=0x7f070014;
        public static final int optSettingsHelpWebsite=0x7f070015;
        public static final int optSettingsReset=0x7f070013;
        public static final int optSettingsUseDHCP=0x7f070012;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int add_ap_dialog=0x7f030001;
        public static final int toast_view=0x7f030002;
    }
    public static final class menu {
        public static final int opt_menu_ipconfiguration=0x7f060000;
        public static final int opt_menu_settings=0x7f060001;
    }
    public static final class string {
        public static final int aboutAuthor=0x7f050039;
        public static final int aboutAuthorTitle=0x7f050038;
        public static final int aboutEmail=0x7f05003b;
        public static final int aboutEmailTitle=0x7f05003a;
        public static final int app_name=0x7f050000;
        public static final int buttonCancel=0x7f050030;
        public static final int buttonNo=0x7f050026;
        public static final int buttonOK=0x7f05002f;
        public static final int buttonYes=0x7f050025;
        public static final int dialog1stWarning=0x7f050049;
        public static final int dialogDoYouWantToDeleteIncompleteEntry=0x7f050023;
        public static final int dialogDoYouWantToDiscardIncompleteEntry=0x7f050024;
        public static final int dialogDoYouWantToOverwrite=0x7f050041;
        public static final int dialogForceApplyWarning=0x7f05004e;
        public static final int dialogPromptToUseFill=0x7f050043;
        public static final int formatIPSummary=0x7f05000d;
        public static final int ipConfiguration=0x7f05000e;
        public static final int ipConfigurationAPs=0x7f05001a;
        public static final int ipConfigurationAddAP=0x7f05001c;
        public static final int ipConfigurationContextApply=0x7f05001e;
        public static final int ipConfigurationContextEdit=0x7f050020;
        public static final int ipConfigurationContextNew=0x7f050021;
        public static final int ipConfigurationContextRemove=0x7f05001f;
        public static final int ipConfigureDNS1=0x7f050016;
        public static final int ipConfigureDNS2=0x7f050018;
        public static final int ipConfigureGateway=0x7f050012;
        public static final int ipConfigureIpAddress=0x7f050010;
        public static final int ipConfigureNetmask=0x7f050014;
        public static final int key1stWarning=0x7f050045;
        public static final int keyAPs=0x7f050019;
        public static final int keyAddAP=0x7f05001b;
        public static final int keyAddConfiguration=0x7f05000b;
        public static final int keyConfigurations=0x7f050009;
        public static final int keyDNS1=0x7f050015;
        public static final int keyDNS2=0x7f050017;
        public static final int keyEnableAutoSwitch=0x7f050001;
        public static final int keyFillPrompted=0x7f050044;
        public static final int keyForceApply=0x7f05004b;
        public static final int keyGateway=0x7f050011;
        public static final int keyIP=0x7f05000f;
        public static final int keyNetmask=0x7f050013;
        public static final int keyShowVisualPrompt=0x7f050005;
        public static final int labelBSSID=0x7f05002d;
        public static final int labelNotset=0x7f05001d;
        public static final int labelSSID=0x7f05002c;
        public static final int optIPConfigurationDiscard=0x7f050036;
        public static final int optIPConfigurationDone=0x7f050035;
        public static final int optIPConfigurationFill=0x7f050040;
        public static final int optSettingsHelp=0x7f050032;
        public static final int optSettingsHelpAbout=0x7f050033;
        public static final int optSettingsHelpWebsite=0x7f050034;
        public static final int optSettingsResetStaticIPSettings=0x7f05003d;
        public static final int optSettingsUseDHCP=0x7f050047;
        public static final int settingAddConfiguration=0x7f05000c;
        public static final int settingConfigurations=0x7f05000a;
        public static final int settingEnable=0x7f050002;
        public static final int settingEnableSummaryOff=0x7f050004;
        public static final int settingEnableSummaryOn=0x7f050003;
        public static final int settingForceApply=0x7f05004c;
        public static final int settingForceApplySummary=0x7f05004d;
        public static final int settingShowVisualPrompt=0x7f050006;
        public static final int settingShowVisualPromptSummaryOff=0x7f050008;
        public static final int settingShowVisualPromptSummaryOn=0x7f050007;
        public static final int titleAbout=0x7f05003c;
        public static final int titleSetAccessPoint=0x7f05002e;
        public static final int titleWarning=0x7f05004a;
        public static final int toastApplied=0x7f050022;
        public static final int toastCannotFill=0x7f050042;
        public static final int toastCannotSave=0x7f050029;
        public static final int toastConfigurationRemoved=0x7f05002a;
        public static final int toastDHCPApplied=0x7f050048;
        public static final int toastDiscarded=0x7f050028;
        public static final int toastDone=0x7f050046;
        public static final int toastInvalidIP=0x7f05002b;
        public static final int toastNoAPSet=0x7f050031;
        public static final int toastRemoved=0x7f050027;
        public static final int toastStaticIPSettingsReset=0x7f05003e;
        public static final int toastUsingDHCP=0x7f05003f;
        public static final int urlWebsite=0x7f050037;
    }
    public static final class xml {
        public static final int ip_configuration=0x7f040000;
        public static final int settings=0x7f040001;
    }
}
