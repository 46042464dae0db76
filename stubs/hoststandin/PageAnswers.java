/*
 * Part of the host stand-in (see HostStandIn): the maker's host's pages and images, a tourism place's page
 * (getAttraction.pl), the uploads (getPostData.pl) and the feedback conversations (getFeedback.pl). Pages and images are files beside this class; uploads and
 * conversations are kept in memory (HostStandIn.kept) while the stand-in runs. Each method names the caller it answers.
 */
package hoststandin;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PageAnswers {
	/* the reply to /cgi-bin/<name>.pl or to another path, or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		if ("getPostData".equals(name))
			return HostStandIn.text(postData(host, q));
		if ("getFeedback".equals(name))
			return HostStandIn.text(feedback(host, q));
		if ("getAttraction".equals(name))
			return attraction(host, q.get("id"));
		// the privacy-policy page that MainActivity.showPrivacyPolicy opens in BusScheduleActivity's web view
		// (BusDataClient.fetchPrivacyPolicy: ?appname=), and the usage page of MainActivity.showUsage (BusDataClient.fetchCityData)
		if (path.equals("/policy/getPersonalPrivacy.pl") && q.containsKey("appname"))
			return Files.readAllBytes(new File(host.home, "privacy.html").toPath());
		if (path.equals("/") && q.containsKey("citycode"))
			return Files.readAllBytes(new File(host.home, "usage.html").toPath());
		// hint images pic[en]/<file> (BusDataClient.buildPicUrl) and the route maps that TdxAnswers.routeMaps names
		// (RouteMapActivity decodes them with BitmapFactory), and the traffic cameras' pictures /cctv/<id> that
		// DownloadBusData/trafficimage names: a blank placeholder
		if (path.matches("/(pic|picen|routemap|cctv)/[^/]+"))
			return Files.readAllBytes(new File(host.home, "blank.png").toPath());
		return null;
	}

	/* getAttraction.pl?id= (MapSearchActivity.DownloadNearbyAttractionInfo, a tourism marker's info window): the page that
	 * BusScheduleActivity's web view shows, from the place's row id,name,photo,lat,lng in the tourism files; null (404)
	 * for an id none of them holds */
	static byte[] attraction(HostStandIn host, String id) throws Exception {
		for (String[] t : DownloadBusData.PLACES)
			if (t[1].startsWith("nearby"))
				for (String[] p : DownloadBusData.rows(host, t[1]))
					if (p[0].equals(id))
						return HostStandIn.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h2>" + p[1] + "</h2><p>"
								+ t[0] + "</p><p>緯度 " + p[3] + ", 經度 " + p[4] + "</p></body></html>");
		return null;
	}

	/*
	 * POST getPostData.pl id&tk2&tk[&data] (BusDataClient.postForm; SelectFavoriteStopFolder.uploadDownloadFavoriteStopTask):
	 * with data, the text is kept under its id and the reply is 1 (an upload is done when the reply starts with "1");
	 * with the id alone, the reply is the text kept under it, or 0 for an id never uploaded ("no such id")
	 */
	static String postData(HostStandIn host, Map<String, String> q) {
		String key = "getPostData " + q.get("id");
		if (q.containsKey("data")) {
			host.kept.put(key, q.get("data"));
			return "1";
		}
		return host.kept.containsKey(key) ? host.kept.get(key) : "0";
	}

	/*
	 * getFeedback.pl?citycode&pname[&comment&id]&tt&serial&feedbackseq&version (BusDataClient.submitFeedback). The
	 * feedback screen asks without an id when it opens and refreshes, so a conversation is the city's: a comment is
	 * added to it with its id and the time. The reply is the conversation, a message a line, as AdaptorFeedback.setData
	 * reads it: id^@comment^@yyyy-MM-dd HH:mm:ss^@author (1: the maker)^@the message it answers (feedbackseq)^@seq
	 */
	static String feedback(HostStandIn host, Map<String, String> q) {
		String key = "getFeedback " + q.get("citycode");
		synchronized (host.kept) {
			String conversation = host.kept.containsKey(key) ? host.kept.get(key) : "";
			String comment = q.get("comment");
			if (comment != null && !comment.isEmpty()) {
				int seq = conversation.length() - conversation.replace("\n", "").length() + 1;
				conversation += q.get("id") + "^@" + comment.replaceAll("[\r\n]+", " ") + "^@"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "^@0^@" + q.get("feedbackseq") + "^@" + seq + "\n";
				host.kept.put(key, conversation);
			}
			return conversation;
		}
	}
}
