package com.norvolia.app;

/**
 * Identificadores de los recursos de la aplicacion, agrupados por tipo
 * (R.layout, R.color, R.string, ...).
 */
public final class R {

    /** Constructor privado — no se debe instanciar */
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05006a;
        private color() {}
    }

    public static final class drawable {
        /** R.drawable.ic_launcher_fg → Primer plano del icono adaptativo. */
        public static int ic_launcher_fg = 0x7f0700a5;
        /** R.drawable.ic_notification → Icono de la barra de estado. */
        public static int ic_notification = 0x7f0700ad;
        /** R.drawable.icon → Icono. */
        public static int icon = 0x7f0700af;
        /** R.drawable.logo → Logo. */
        public static int logo = 0x7f0700b0;
        private drawable() {}
    }

    public static final class id {
        /** R.id.btnChat → Boton de acceso al chat. */
        public static int btnChat = 0x7f080064;
        /** R.id.btnForum → Boton de acceso al foro. */
        public static int btnForum = 0x7f080065;
        /** R.id.btnLogin → Boton principal de login. */
        public static int btnLogin = 0x7f080066;
        /** R.id.btnNews → Boton de acceso a noticias. */
        public static int btnNews = 0x7f080067;
        /** R.id.btnPickCharacter → Boton para elegir personaje. */
        public static int btnPickCharacter = 0x7f080068;
        /** R.id.cardProfile → Card de perfil de usuario. */
        public static int cardProfile = 0x7f08006d;
        /** R.id.imgAvatar → Avatar del perfil. */
        public static int imgAvatar = 0x7f0800e7;
        /** R.id.imgRaceIcon → Icono de raza del perfil. */
        public static int imgRaceIcon = 0x7f0800e8;
        /** R.id.inputLogin → Campo usuario o email del login. */
        public static int inputLogin = 0x7f0800ed;
        /** R.id.inputPassword → Campo contrasena del login. */
        public static int inputPassword = 0x7f0800ee;
        /** R.id.listCharacters → Lista de personajes del dialog. */
        public static int listCharacters = 0x7f0800fe;
        /** R.id.progressCharacters → Indicador de carga del dialog. */
        public static int progressCharacters = 0x7f080172;
        /** R.id.textCharMeta → Datos del personaje (item_character_picker). */
        public static int textCharMeta = 0x7f0801cd;
        /** R.id.textCharName → Nick del personaje (item_character_picker). */
        public static int textCharName = 0x7f0801ce;
        /** R.id.textError → Mensaje de error. */
        public static int textError = 0x7f0801d0;
        /** R.id.textNickRealm → Nick y reino del personaje en el perfil. */
        public static int textNickRealm = 0x7f0801d1;
        /** R.id.textRaceLevel → Raza y nivel en el perfil. */
        public static int textRaceLevel = 0x7f0801d2;
        /** R.id.toolbar → Toolbar de la activity. */
        public static int toolbar = 0x7f0801e5;
        /** R.id.webView → WebView donde se carga la web. */
        public static int webView = 0x7f0801ff;
        private id() {}
    }

    public static final class layout {
        /** R.layout.activity_home → activity_home.xml. */
        public static int activity_home = 0x7f0b001c;
        /** R.layout.activity_login → Pantalla de login nativa. */
        public static int activity_login = 0x7f0b001d;
        /** R.layout.activity_webview → Activity contenedora de la web en WebView. */
        public static int activity_webview = 0x7f0b001e;
        /** R.layout.dialog_character_picker → Contenido del dialog con lista de personajes. */
        public static int dialog_character_picker = 0x7f0b002f;
        /** R.layout.item_character_picker → Item per-personaje del dialog. */
        public static int item_character_picker = 0x7f0b0032;
        private layout() {}
    }

    public static final class mipmap {
        /** R.mipmap.ic_launcher → Icono del launcher. */
        public static int ic_launcher = 0x7f0d0000;
        /** R.mipmap.ic_launcher_round → Icono redondo del launcher. */
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        /** R.string.app_name → Nombre visible de la app. */
        public static int app_name = 0x7f10001c;
        /** R.string.back_menu_title → Texto del item Atras en el menu. */
        public static int back_menu_title = 0x7f10001e;
        /** R.string.characters_dialog_empty → Mensaje cuando no hay personajes. */
        public static int characters_dialog_empty = 0x7f10002f;
        /** R.string.characters_dialog_title → Titulo del dialog de eleccion. */
        public static int characters_dialog_title = 0x7f100030;
        /** R.string.characters_set_failed → Mensaje cuando falla elegir personaje. */
        public static int characters_set_failed = 0x7f100031;
        /** R.string.characters_set_success → Mensaje cuando se elige un personaje. */
        public static int characters_set_success = 0x7f100032;
        /** R.string.chat → Etiqueta del boton de chat. */
        public static int chat = 0x7f100033;
        /** R.string.choose → Texto del boton de eleccion. */
        public static int choose = 0x7f100034;
        /** R.string.default_notification_channel_id → Canal por defecto FCM. */
        public static int default_notification_channel_id = 0x7f100048;
        /** R.string.error_csrf → Mensaje de error CSRF en el login. */
        public static int error_csrf = 0x7f10004a;
        /** R.string.error_login → Mensaje de error generico en el login. */
        public static int error_login = 0x7f10004c;
        /** R.string.error_network → Mensaje de error de red en el login. */
        public static int error_network = 0x7f10004d;
        /** R.string.forum → Etiqueta del boton de foro. */
        public static int forum = 0x7f100052;
        /** R.string.gcm_defaultSenderId → Sender ID de Firebase. */
        public static int gcm_defaultSenderId = 0x7f100053;
        /** R.string.google_api_key → API Key Firebase. */
        public static int google_api_key = 0x7f100054;
        /** R.string.google_app_id → App ID Firebase. */
        public static int google_app_id = 0x7f100055;
        /** R.string.google_crash_reporting_api_key → Crash API key. */
        public static int google_crash_reporting_api_key = 0x7f100056;
        /** R.string.google_storage_bucket → Bucket Firebase. */
        public static int google_storage_bucket = 0x7f100057;
        /** R.string.home → Etiqueta de inicio. */
        public static int home = 0x7f100059;
        /** R.string.login_btn → Texto del boton principal de login. */
        public static int login_btn = 0x7f10005c;
        /** R.string.login_hint → Hint del campo usuario o email. */
        public static int login_hint = 0x7f10005d;
        /** R.string.login_title → Titulo de la pantalla de login. */
        public static int login_title = 0x7f10005e;
        /** R.string.logout → Etiqueta del boton de logout. */
        public static int logout = 0x7f10005f;
        /** R.string.news → Etiqueta del boton de noticias. */
        public static int news = 0x7f1000c4;
        /** R.string.password_hint → Hint del campo contrasena. */
        public static int password_hint = 0x7f1000c5;
        /** R.string.profile_fallback_subtitle → Subtitulo por defecto del card de perfil. */
        public static int profile_fallback_subtitle = 0x7f1000cb;
        /** R.string.profile_fallback_title → Titulo por defecto del card de perfil. */
        public static int profile_fallback_title = 0x7f1000cc;
        /** R.string.project_id → Project ID Firebase. */
        public static int project_id = 0x7f1000cd;
        /** R.string.push_action_mark_read → Accion "Marcar leida" de la notificacion. */
        public static int push_action_mark_read = 0x7f1000ce;
        /** R.string.push_channel_desc → Descripcion del canal de push. */
        public static int push_channel_desc = 0x7f1000cf;
        /** R.string.push_channel_title → Nombre del canal de push en ajustes. */
        public static int push_channel_title = 0x7f1000d0;
        /** R.string.push_fallback_body → Body generico para pushes sin cuerpo. */
        public static int push_fallback_body = 0x7f1000d1;
        /** R.string.push_local_user → Etiqueta de usuario de la notificacion local. */
        public static int push_local_user = 0x7f1000d2;
        /** R.string.push_misc_channel_title → Nombre del canal de notificaciones varias. */
        public static int push_misc_channel_title = 0x7f1000d3;
        /** R.string.selected → Texto de elemento seleccionado. */
        public static int selected = 0x7f1000d8;
        /** R.string.site → Etiqueta del boton de la web. */
        public static int site = 0x7f1000db;
        /** R.string.update_btn_later → Texto del boton de posponer la actualizacion. */
        public static int update_btn_later = 0x7f1000dd;
        /** R.string.update_btn_now → Texto del boton de actualizar ahora. */
        public static int update_btn_now = 0x7f1000de;
        /** R.string.update_download_failed → Mensaje cuando falla la descarga de la actualizacion. */
        public static int update_download_failed = 0x7f1000df;
        /** R.string.update_downloading → Texto del progreso de descarga. */
        public static int update_downloading = 0x7f1000e0;
        /** R.string.update_message_dated → Mensaje de actualizacion con fecha. */
        public static int update_message_dated = 0x7f1000e1;
        /** R.string.update_message_simple → Mensaje de actualizacion sin fecha. */
        public static int update_message_simple = 0x7f1000e2;
        /** R.string.update_notif_desc → Descripcion del canal de actualizaciones. */
        public static int update_notif_desc = 0x7f1000e3;
        /** R.string.update_notif_title → Nombre del canal de actualizaciones. */
        public static int update_notif_title = 0x7f1000e4;
        /** R.string.update_title → Titulo del dialog de actualizacion. */
        public static int update_title = 0x7f1000e5;
        private string() {}
    }

    public static final class style {
        /** R.style.Theme_NorvoLia → Tema de la app. */
        public static int Theme_NorvoLia = 0x7f110227;
        /** R.style.Theme_NorvoLia_UpdateDialog → Tema del dialog de update. */
        public static int Theme_NorvoLia_UpdateDialog = 0x7f110228;
        /** R.style.Theme_NorvoLia_UpdateDialog_Button_Negative → Boton negativo del dialog de update. */
        public static int Theme_NorvoLia_UpdateDialog_Button_Negative = 0x7f110229;
        /** R.style.Theme_NorvoLia_UpdateDialog_Button_Positive → Boton positivo del dialog de update. */
        public static int Theme_NorvoLia_UpdateDialog_Button_Positive = 0x7f11022a;
        private style() {}
    }

    public static final class xml {
        /** R.xml.file_paths → Rutas de archivos. */
        public static int file_paths = 0x7f130000;
        private xml() {}
    }
}
