package com.taldedor.callerid;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int cid_alan = 2131165271;
        public static int cid_bilgi = 2131165272;
        public static int cid_buton_birincil = 2131165273;
        public static int cid_buton_ikincil = 2131165274;
        public static int cid_kart = 2131165275;
        public static int cid_uyari = 2131165276;
        public static int ic_launcher_bg = 2131165283;
    }

    public static final class id {
        private id() {}
        public static int btnAyir = 2131230785;
        public static int btnCikis = 2131230786;
        public static int btnEslestir = 2131230787;
        public static int btnIzin = 2131230788;
        public static int btnPil = 2131230789;
        public static int btnRol = 2131230790;
        public static int btnTest = 2131230791;
        public static int btnYenile = 2131230792;
        public static int dEslesme = 2131230803;
        public static int dIletAlt = 2131230804;
        public static int dKayitIzin = 2131230805;
        public static int dKuyruk = 2131230806;
        public static int dRol = 2131230807;
        public static int dTelIzin = 2131230808;
        public static int dTemas = 2131230809;
        public static int dYakalama = 2131230810;
        public static int email = 2131230817;
        public static int girisBtn = 2131230823;
        public static int hata = 2131230825;
        public static int hataKutusu = 2131230826;
        public static int isletme = 2131230835;
        public static int kod = 2131230837;
        public static int kodKutusu = 2131230838;
        public static int olaylar = 2131230853;
        public static int sifre = 2131230881;
        public static int surum = 2131230890;
        public static int swIlet = 2131230891;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int CidAyrac = 2131624097;
        public static int CidBaslik = 2131624098;
        public static int CidButonBirincil = 2131624099;
        public static int CidButonIkincil = 2131624100;
        public static int CidDeger = 2131624101;
        public static int CidEtiket = 2131624102;
        public static int CidIpucu = 2131624103;
        public static int CidKart = 2131624104;
        public static int CidSatir = 2131624105;
        public static int Theme_TaldedorCallerId = 2131624211;
    }
}
