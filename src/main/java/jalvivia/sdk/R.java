package jalvivia.sdk;

// Автоматически сгенерированный файл. Не изменяйте! 
public final class R {
	private R() {}

	public static final class raw {
		public static final int cp_to_page=0x7f110000;
		public static final int cp_to_page_pt210=0x7f110001;
		public static final int cp_to_star=0x7f110002;
		public static final int default_cp=0x7f110003;

		private raw() {}
	}
	public static final class drawable {
		public static final int ascii_ab=0x7f080078;
		public static final int ascii_ar=0x7f080079;
		public static final int ascii_bb=0x7f08007a;
		public static final int ascii_br=0x7f08007b;
		public static final int cp1251_ab=0x7f08009d;
		public static final int cp1251_ar=0x7f08009e;
		public static final int cp1251_bb=0x7f08009f;
		public static final int cp1251_br=0x7f0800a0;
		public static final int cp1252_ab=0x7f0800a1;
		public static final int cp1252_ar=0x7f0800a2;
		public static final int cp1252_bb=0x7f0800a3;
		public static final int cp1252_br=0x7f0800a4;
		public static final int cp1253_ab=0x7f0800a5;
		public static final int cp1253_ar=0x7f0800a6;
		public static final int cp1253_bb=0x7f0800a7;
		public static final int cp1253_br=0x7f0800a8;
		public static final int cp1257_ab=0x7f0800a9;
		public static final int cp1257_ar=0x7f0800aa;
		public static final int cp1257_bb=0x7f0800ab;
		public static final int cp1257_br=0x7f0800ac;
		public static final int cp437_ab=0x7f0800ad;
		public static final int cp437_ar=0x7f0800ae;
		public static final int cp437_bb=0x7f0800af;
		public static final int cp437_br=0x7f0800b0;
		public static final int cp737_ab=0x7f0800b1;
		public static final int cp737_ar=0x7f0800b2;
		public static final int cp737_bb=0x7f0800b3;
		public static final int cp737_br=0x7f0800b4;
		public static final int cp775_ab=0x7f0800b5;
		public static final int cp775_ar=0x7f0800b6;
		public static final int cp775_bb=0x7f0800b7;
		public static final int cp775_br=0x7f0800b8;
		public static final int cp850_ab=0x7f0800b9;
		public static final int cp850_ar=0x7f0800ba;
		public static final int cp850_bb=0x7f0800bb;
		public static final int cp850_br=0x7f0800bc;
		public static final int cp852_ab=0x7f0800bd;
		public static final int cp852_ar=0x7f0800be;
		public static final int cp852_bb=0x7f0800bf;
		public static final int cp852_br=0x7f0800c0;
		public static final int cp858_ab=0x7f0800c1;
		public static final int cp858_ar=0x7f0800c2;
		public static final int cp858_bb=0x7f0800c3;
		public static final int cp858_br=0x7f0800c4;
		public static final int cp860_ab=0x7f0800c5;
		public static final int cp860_ar=0x7f0800c6;
		public static final int cp860_bb=0x7f0800c7;
		public static final int cp860_br=0x7f0800c8;
		public static final int cp863_ab=0x7f0800c9;
		public static final int cp863_ar=0x7f0800ca;
		public static final int cp863_bb=0x7f0800cb;
		public static final int cp863_br=0x7f0800cc;
		public static final int cp865_ab=0x7f0800cd;
		public static final int cp865_ar=0x7f0800ce;
		public static final int cp865_bb=0x7f0800cf;
		public static final int cp865_br=0x7f0800d0;
		public static final int cp866_ab=0x7f0800d1;
		public static final int cp866_ar=0x7f0800d2;
		public static final int cp866_bb=0x7f0800d3;
		public static final int cp866_br=0x7f0800d4;

		private drawable() {}
	}
	public static final class string {
		public static final int letter50 =  0x7f1200aa;
		public static final int all_done =  0x7f120025;
		public static final int next_task =  0x7f12011b;
		public static final int start_print_job =  0x7f12015d;
		public static final int new_task =  0x7f12011a;
		public static final int wait_task =  0x7f120170;
		public static final int error_no_data =  0x7f120085;
		public static final int transport_is_null =  0x7f120164;
		public static final int error_wrong_data =  0x7f12008b;
		public static final int pairing_required_for_connect =  0x7f12012c;
		public static final int error_not_found =  0x7f120087;
		
        public static final int com_driver_cdc = 0x7f12004b;
        
        public static final int com_driver_cp21 = 0x7f12004d;
        
        public static final int com_driver_ch34 = 0x7f12004c;
        
        public static final int com_driver_ftdi = 0x7f12004e;
        
        public static final int com_driver_prolific = 0x7f12004f;
        
        public static final int namePrinter_connected = 0x7f120114;
        
        public static final int namePrinter_disconnected = 0x7f120115;
        
        public static final int wrong_intent_action = 0x7f120172;

        public static final int no_data_to_print = 0x7f12011c;
        
        public static final int printer_not_connected = 0x7f12013e;
        
        public static final int out_of_memory = 0x7f120127;
        
        public static final int ErrorOverImages = 0x7f120002;

        public static final int ErrorOverPages = 0x7f120003;
        
        public static final int ErrorOverFileSize = 0x7f120001;
        

		public static final int error_no_otg =  0x7f120086;
		public static final int error_read =  0x7f120089;
		public static final int output_error =  0x7f120128;
		public static final int error_output =  0x7f120088;
		public static final int device_not_found =  0x7f120072;
		public static final int device_not_paired =  0x7f120073;
		public static final int error_no_bluetooth =  0x7f120084;
		public static final int connected =  0x7f120063;
		public static final int error_bluetooth_off =  0x7f120080;
		public static final int error_connect =  0x7f120082;
		public static final int error_check_connect =  0x7f120081;
		public static final int error_bluetooth_not_avaible =  0x7f12007f;
		public static final int request_bt_on =  0x7f120149;
		public static final int connecting_to_socket =  0x7f120064;

		private string() {}
	}
}
