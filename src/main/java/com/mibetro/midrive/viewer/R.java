package com.mibetro.midrive.viewer;

public final class R {
	private R() {
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static final int midrive_ic_connect = 2131493305;
		public static final int midrive_ic_loading = 2131493306;
		public static final int midrive_ic_media_back_normal = 2131493307;
		public static final int midrive_ic_media_back_press = 2131493308;
		public static final int midrive_ic_media_controller_exit_fullscreen_normal = 2131493309;
		public static final int midrive_ic_media_controller_exit_fullscreen_press = 2131493310;
		public static final int midrive_ic_media_controller_fullscreen_normal = 2131493311;
		public static final int midrive_ic_media_controller_fullscreen_press = 2131493312;
		public static final int midrive_ic_media_controller_next_normal = 2131493313;
		public static final int midrive_ic_media_controller_next_press = 2131493314;
		public static final int midrive_ic_media_controller_pause_normal = 2131493315;
		public static final int midrive_ic_media_controller_pause_press = 2131493316;
		public static final int midrive_ic_media_controller_play_normal = 2131493317;
		public static final int midrive_ic_media_controller_play_press = 2131493318;
		public static final int midrive_ic_media_play_normal = 2131493319;
		public static final int midrive_ic_media_play_press = 2131493320;
	}

	public static final class layout {
		private layout() {
		}

		public static final int hicam_video_player = 2131427517;
		public static final int ijk_table_media_info = 2131427523;
		public static final int ijk_table_media_info_row1 = 2131427524;
		public static final int ijk_table_media_info_row2 = 2131427525;
		public static final int ijk_table_media_info_section = 2131427526;
		public static final int midrive_ijk_preview_player = 2131427594;
		public static final int midrive_ijk_video_player = 2131427595;
		public static final int midrive_media_controller = 2131427596;
		public static final int midrive_vlc_preview_player = 2131427597;
	}

	public static final class id {
		private id() {
		}

		public static final int controller = 2131296407;
		public static final int default_mask = 2131296424;
		public static final int default_preview = 2131296425;
		public static final int forground_frame = 2131296504;
		public static final int fullscreen = 2131296509;
		public static final int gps_container = 2131296516;
		public static final int hud_view = 2131296543;
		public static final int landscape_controller_bar = 2131296582;
		public static final int landscape_controller_current_time = 2131296583;
		public static final int landscape_controller_end_time = 2131296584;
		public static final int landscape_controller_fullscreen = 2131296585;
		public static final int landscape_controller_play = 2131296586;
		public static final int landscape_controller_progress = 2131296587;
		public static final int loading = 2131296609;
		public static final int name = 2131296632;
		public static final int player_surface = 2131296707;
		public static final int portrait_controller_bar = 2131296712;
		public static final int portrait_controller_current_time = 2131296713;
		public static final int portrait_controller_end_time = 2131296714;
		public static final int portrait_controller_fullscreen = 2131296715;
		public static final int portrait_controller_play = 2131296716;
		public static final int portrait_controller_progress = 2131296717;
		public static final int surface_frame = 2131296856;
		public static final int table = 2131296859;
		public static final int value = 2131296948;
		public static final int video_back = 2131296958;
		public static final int video_play = 2131296961;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int midrive_media_back = 2131231025;
		public static final int midrive_media_controller_exit_fullscreen = 2131231026;
		public static final int midrive_media_controller_fullscreen = 2131231027;
		public static final int midrive_media_controller_next = 2131231028;
		public static final int midrive_media_controller_pause = 2131231029;
		public static final int midrive_media_controller_play = 2131231030;
		public static final int midrive_media_play = 2131231031;
		public static final int midrive_media_progress_horizontal = 2131231032;
		public static final int midrive_media_progress_thumb = 2131231033;
		public static final int midrive_video_controller = 2131231034;
	}

	public static final class color {
		private color() {
		}

		public static final int black = 2131099680;
		public static final int black_20_transparent = 2131099684;
		public static final int black_60_transparent = 2131099692;
		public static final int black_75_transparent = 2131099694;
		public static final int black_80_transparent = 2131099696;
		public static final int gps_bord = 2131099796;
		public static final int midrive_lightseagreen = 2131099820;
		public static final int midrive_play_controller_background = 2131099821;
		public static final int midrive_preview_background = 2131099822;
		public static final int transparent = 2131099886;
		public static final int white = 2131099900;
		public static final int white_60_transparent = 2131099907;
	}

	public static final class string {
		private string() {
		}

		public static final int ijk_N_A = 2131690005;
		public static final int ijk_TrackType_audio = 2131690006;
		public static final int ijk_TrackType_metadata = 2131690007;
		public static final int ijk_TrackType_subtitle = 2131690008;
		public static final int ijk_TrackType_timedtext = 2131690009;
		public static final int ijk_TrackType_unknown = 2131690010;
		public static final int ijk_TrackType_video = 2131690011;
		public static final int ijk_VideoView_ar_16_9_fit_parent = 2131690012;
		public static final int ijk_VideoView_ar_4_3_fit_parent = 2131690013;
		public static final int ijk_VideoView_ar_aspect_fill_parent = 2131690014;
		public static final int ijk_VideoView_ar_aspect_fit_parent = 2131690015;
		public static final int ijk_VideoView_ar_aspect_wrap_content = 2131690016;
		public static final int ijk_VideoView_ar_match_parent = 2131690017;
		public static final int ijk_VideoView_render_none = 2131690018;
		public static final int ijk_VideoView_render_surface_view = 2131690019;
		public static final int ijk_VideoView_render_texture_view = 2131690020;
		public static final int ijk_a_cache = 2131690021;
		public static final int ijk_bit_rate = 2131690022;
		public static final int ijk_close = 2131690023;
		public static final int ijk_fps = 2131690024;
		public static final int ijk_load_cost = 2131690025;
		public static final int ijk_media_information = 2131690026;
		public static final int ijk_mi__selected_audio_track = 2131690027;
		public static final int ijk_mi__selected_video_track = 2131690028;
		public static final int ijk_mi_bit_rate = 2131690029;
		public static final int ijk_mi_channels = 2131690030;
		public static final int ijk_mi_codec = 2131690031;
		public static final int ijk_mi_frame_rate = 2131690032;
		public static final int ijk_mi_language = 2131690033;
		public static final int ijk_mi_length = 2131690034;
		public static final int ijk_mi_media = 2131690035;
		public static final int ijk_mi_pixel_format = 2131690036;
		public static final int ijk_mi_player = 2131690037;
		public static final int ijk_mi_profile_level = 2131690038;
		public static final int ijk_mi_resolution = 2131690039;
		public static final int ijk_mi_sample_rate = 2131690040;
		public static final int ijk_mi_stream_fmt1 = 2131690041;
		public static final int ijk_mi_type = 2131690042;
		public static final int ijk_seek_cost = 2131690043;
		public static final int ijk_seek_load_cost = 2131690044;
		public static final int ijk_tcp_speed = 2131690045;
		public static final int ijk_v_cache = 2131690046;
		public static final int ijk_vdec = 2131690047;
		public static final int ijk_video_cached_packets = 2131690048;
	}

}
