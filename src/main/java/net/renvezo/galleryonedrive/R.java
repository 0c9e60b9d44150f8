package net.renvezo.galleryonedrive;

public final class R {
    private R(){}
    public static final class attr {
        public static int bridgeTextButtonStyle=0x7f03008e;
        private attr(){}
    }
    public static final class bool {
        public static int bridge_light_bars=0x7f040002;
        private bool(){}
    }
    public static final class color {
        public static int bridge_banner=0x7f050021;
        public static int bridge_card=0x7f050022;
        public static int bridge_muted=0x7f050023;
        public static int bridge_on_banner=0x7f050024;
        public static int bridge_on_primary=0x7f050025;
        public static int bridge_on_surface=0x7f050026;
        public static int bridge_outline=0x7f050027;
        public static int bridge_primary=0x7f050028;
        public static int bridge_surface=0x7f050029;
        private color(){}
    }
    public static final class drawable {
        public static int bridge_arrow_back=0x7f070079;
        public static int bridge_arrow_open=0x7f07007a;
        public static int bridge_cloud_gallery=0x7f07007b;
        public static int bridge_folder=0x7f07007c;
        public static int bridge_gear=0x7f07007d;
        public static int bridge_media=0x7f07007e;
        public static int bridge_refresh=0x7f07007f;
        public static int ic_album=0x7f07008d;
        private drawable(){}
    }
    public static final class plurals {
        public static int stream_skipped=0x7f0d0001;
        private plurals(){}
    }
    public static final class string {
        public static int album_sync=0x7f0e001b;
        public static int app_name=0x7f0e001d;
        public static int bridge_account=0x7f0e002a;
        public static int bridge_albums=0x7f0e002b;
        public static int bridge_auto=0x7f0e002c;
        public static int bridge_back=0x7f0e002d;
        public static int bridge_brand=0x7f0e002e;
        public static int bridge_client_instructions=0x7f0e002f;
        public static int bridge_client_title=0x7f0e0030;
        public static int bridge_connected=0x7f0e0031;
        public static int bridge_disconnect=0x7f0e0032;
        public static int bridge_disconnect_message=0x7f0e0033;
        public static int bridge_folder_counts=0x7f0e0034;
        public static int bridge_gallery_missing=0x7f0e0035;
        public static int bridge_intro=0x7f0e0036;
        public static int bridge_item_counts=0x7f0e0037;
        public static int bridge_library=0x7f0e0038;
        public static int bridge_media=0x7f0e0039;
        public static int bridge_network=0x7f0e003a;
        public static int bridge_no_albums=0x7f0e003b;
        public static int bridge_no_count=0x7f0e003c;
        public static int bridge_not_connected=0x7f0e003d;
        public static int bridge_open_gallery=0x7f0e003e;
        public static int bridge_roaming=0x7f0e003f;
        public static int bridge_save=0x7f0e0040;
        public static int bridge_scan_active=0x7f0e0041;
        public static int bridge_scan_complete=0x7f0e0042;
        public static int bridge_scan_paused=0x7f0e0043;
        public static int bridge_scanned_media=0x7f0e0044;
        public static int bridge_settings=0x7f0e0045;
        public static int bridge_storage=0x7f0e0046;
        public static int bridge_storage_unavailable=0x7f0e0047;
        public static int bridge_storage_value=0x7f0e0048;
        public static int bridge_sync_albums=0x7f0e0049;
        public static int bridge_sync_content=0x7f0e004a;
        public static int bridge_sync_now=0x7f0e004b;
        public static int bridge_sync_schedule=0x7f0e004c;
        public static int bridge_sync_status=0x7f0e004d;
        public static int bridge_wifi=0x7f0e004e;
        public static int bridge_wifi_cell=0x7f0e004f;
        public static int busy=0x7f0e0050;
        public static int intro=0x7f0e0067;
        public static int location=0x7f0e0069;
        public static int microsoft_client_id=0x7f0e0098;
        public static int microsoft_client_id_error=0x7f0e0099;
        public static int microsoft_connected=0x7f0e009a;
        public static int microsoft_disconnect=0x7f0e009b;
        public static int microsoft_disconnected=0x7f0e009c;
        public static int microsoft_login_failed=0x7f0e009d;
        public static int microsoft_sign_in=0x7f0e009e;
        public static int needs_access=0x7f0e00e9;
        public static int pick_downloaded_files=0x7f0e00ef;
        public static int pick_files=0x7f0e00f0;
        public static int picker_unavailable=0x7f0e00f1;
        public static int progress=0x7f0e00f2;
        public static int results=0x7f0e00f3;
        public static int scan_limit=0x7f0e00f4;
        public static int stream_folder_missing=0x7f0e00fc;
        public static int stream_intro=0x7f0e00fd;
        public static int stream_note=0x7f0e00fe;
        public static int stream_refresh=0x7f0e00ff;
        public static int stream_scanning=0x7f0e0100;
        public static int stream_status=0x7f0e0101;
        public static int stream_waiting=0x7f0e0102;
        public static int sync_automatic=0x7f0e0103;
        public static int sync_complete=0x7f0e0104;
        public static int sync_failed=0x7f0e0105;
        public static int sync_folder_error=0x7f0e0106;
        public static int sync_intro=0x7f0e0107;
        public static int sync_local_error=0x7f0e0108;
        public static int sync_no_folder=0x7f0e0109;
        public static int sync_now=0x7f0e010a;
        public static int sync_queued=0x7f0e010b;
        public static int sync_remote_folder=0x7f0e010c;
        public static int sync_running=0x7f0e010d;
        public static int sync_save=0x7f0e010e;
        public static int sync_saved=0x7f0e010f;
        public static int sync_select_local=0x7f0e0110;
        public static int sync_sign_in_again=0x7f0e0111;
        public static int unavailable=0x7f0e0112;
        public static int wrong_provider=0x7f0e0113;
        private string(){}
    }
    public static final class style {
        public static int Theme_GalleryBridge=0x7f0f02ae;
        private style(){}
    }
    public static final class xml {
        public static int data_extraction_rules=0x7f110000;
        private xml(){}
    }
}
