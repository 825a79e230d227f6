/*
 * Builds the app's storage paths under the external storage root plus a TravelDaily folder,
 * creating each directory level on the way, and keeps JSON files there: offline settings, offline
 * data per type, common settings, and the anonymous user's favorites. Per-user paths are chosen at
 * call time from the current user in State, or an anonymous folder when no user is set. Read
 * methods fall back to built-in defaults, an empty array, or null when a file is missing,
 * unreadable or not valid JSON. Write methods overwrite the whole file and return whether writing
 * succeeded. Anonymous favorites are a JSON array of news ids plus one detail file per id, and the
 * add and delete methods keep the two in step.
 */
package com.company.traveldaily.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.company.traveldaily.state.State;
import com.company.traveldaily.state.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    public static String APP_PRES_SET = "td_pref_sets";
    public static String APP_PRES_FIRST_MARK = "td_pref_first_mark";

    /**
     * Cached by appRootDir on first call and reused for the rest of the process, even if the
     * storage state changes later.
     */
    private static String appRoot = null;
    /**
     * Starts at 0 and changes only through setUserPhotoWidth.
     */
    private static int userPhotoWidth = 0;

    /**
     * True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as no card.
     */
    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * Uses mkdir, not mkdirs, so only the last path part is created and its parent must already
     * exist; that is why each directory helper first calls its parent helper. Returns true if the
     * path already exists, even as a plain file.
     */
    public static boolean checkDir(String path) {
        File dir = new File(path);
        boolean exists = true;

        if (dir.exists() == false) {
            boolean suc = dir.mkdir();
            exists = suc;

            if (suc) {
                Log.d("DIR", "mkdir suc: " + path);
            } else {
                Log.d("DIR", "mkdir fail: " + path);
            }
        }

        return exists;
    }

    /**
     * The card check only logs; the path is built the same way either way.
     */
    public static String appRootDir() {
        if (hasSDCard()) {
            Log.d("DIR", "has sd card!");
        } else {
            Log.d("DIR", "has not sd card!");
        }

        if (appRoot == null) {
            String ret = Environment.getExternalStorageDirectory().getPath();
            File sdCardDir = new File(ret);

            if (sdCardDir.exists()) {
                Log.d("DIR", "exists: " + ret);
            } else {
                Log.d("DIR", "not exists: " + ret);
            }

            // Avoids a doubled separator, e.g. "/storage/emulated/0" becomes
            // "/storage/emulated/0/TravelDaily" and "/sdcard/" becomes "/sdcard/TravelDaily".
            char c = ret.charAt(ret.length() - 1);

            if (c == '/' || c == '\\') {
                ret += "TravelDaily";
            } else {
                ret += "/TravelDaily";
            }

            appRoot = ret;
        }

        // Runs on every call, not only the first, so a folder deleted after caching is made again.
        checkDir(appRoot);

        return appRoot;
    }

    public static String cacheDir() {
        String ret = appRootDir() + "/cache";
        checkDir(ret);
        return ret;
    }

    public static String userRootDir() {
        String ret = appRootDir() + "/user";
        checkDir(ret);
        return ret;
    }

    /**
     * The result follows whoever is the current user at the moment of the call, so every per-user
     * file path below moves when the user changes. With no user it is the same folder that
     * anonymousUserRoot returns.
     */
    public static String currentUserRoot() {
        String ret = userRootDir();
        User currentUser = State.getInstance().getUser();

        if (currentUser == null) {
            ret += "/anonymous";
        } else {
            ret = ret + "/" + currentUser.getId();
        }

        checkDir(ret);

        return ret;
    }

    public static String anonymousUserRoot() {
        String ret = userRootDir();
        ret += "/anonymous";
        checkDir(ret);
        return ret;
    }

    public static int getUserPhotoWidth() {
        return userPhotoWidth;
    }

    public static void setUserPhotoWidth(int value) {
        userPhotoWidth = value;
    }

    public static int getUserPhotoBorderColor() {
        return Color.rgb(255, 255, 255);
    }

    /**
     * Only builds the path; the file itself is made by writeOfflineSettingData.
     */
    public static String getOfflineSettingFile() {
        String ret = currentUserRoot();
        return ret + "/offline.setting.json";
    }

    public static String getOfflineDataDir() {
        String ret = currentUserRoot();
        ret += "/offline";
        checkDir(ret);
        return ret;
    }

    /**
     * For example, type "hotel" gives ".../offline/hotel.json".
     */
    public static String getOfflineDataFile(String type) {
        String ret = getOfflineDataDir();
        return ret + "/" + type + ".json";
    }

    public static String getCommonSettingFile() {
        String ret = currentUserRoot();
        return ret + "/common.setting.json";
    }

    public static String getFavoritesFile() {
        String ret = currentUserRoot();
        return ret + "/favorites.json";
    }

    /**
     * Kept in the shared cache folder rather than a per-user folder, so it does not depend on who
     * is signed in.
     */
    public static String getLoginUserSavingFile() {
        String path = cacheDir();
        return path + "/lastSignin.json";
    }

    public static String getAnonymousFavoritesFile() {
        String ret = anonymousUserRoot();
        return ret + "/favorites.json";
    }

    public static String getAnonymousFavoritesItemDetailDir() {
        String ret = anonymousUserRoot();
        ret += "/favorites";
        checkDir(ret);
        return ret;
    }

    /**
     * For example, id 42 gives ".../anonymous/favorites/42.json".
     */
    public static String getAnonymousFavoritesItemDetailFile(int id) {
        String ret = getAnonymousFavoritesItemDetailDir();
        return ret + "/" + id + ".json";
    }

    /**
     * A fixed file name with no extension inside the cache folder.
     */
    public static String getShareImageFile() {
        String path = cacheDir();
        return path + "/" + "环球旅讯";
    }

	/**
	 * Flat name/default pairs read two at a time by createDefaultOfflineSetting; "0" becomes false
	 * and any other number becomes true.
	 */
	public static String[] offlineSettingNames = { "all", "0", "homepage", "0", "recommend", "0", "comments", "0",
			"idea", "0", "translation", "0", "summit", "0", "hot", "0", "online", "0", "hotel", "0", "airline", "0",
			"tech", "0", "oversea", "0", "agency", "0", "investment", "0", "system", "0", "briefcase", "0", "ship", "0",
			"bus", "0", "plane", "0", "train", "0", "news", "0" };

	/**
	 * A plain list of names, one per entry, not name/value pairs like the arrays around it.
	 */
	public static String[] newTypeNames = { "headline", "today", "recommend", "review", "lab", "translate", "timeline",
			"online", "hotel", "airline", "tech", "destination", "distributor", "investment", "system", "mice",
			"cruise", "carrent", "airport", "railway", "news", "summit" };

	/**
	 * Name/default pairs like offlineSettingNames, but createDefaultCommonSetting stores the
	 * values as integers, not booleans.
	 */
	public static String[] commonSetting = { "fontSize", "1", "onlyWifi", "1", "autoFullScreen", "0", "newsPush", "1",
			"nightMode", "0" };
	public static String[] settingFontSize = { "小", "中", "大", "特大" };

	public static float NIGHT_MODE_VALUE = 0.3f; // 夜间模式浓度值
	public static float NON_NIGHT_MODE_VALUE = 0.7f; // 非夜间模式浓度值

	/**
	 * Walks the array in pairs, e.g. i = 0 reads "all" and "0" and stores all = false.
	 */
	public static JSONObject createDefaultOfflineSetting() {
		JSONObject ret = new JSONObject();

		try {
			for (int i = 0; i < offlineSettingNames.length / 2; ++i) {
				ret.put(offlineSettingNames[2 * i], (Integer.valueOf(offlineSettingNames[2 * i + 1]) != 0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Never returns null: a missing file, a failed read or invalid JSON all give a fresh default
	 * object.
	 */
	public static JSONObject readOfflineSettingData() {
		JSONObject ret = null;
		String data = null;

		String cachePath = getOfflineSettingFile();
		File f = new File(cachePath);
		if (f.exists() == false) {
			// not exists
			return createDefaultOfflineSetting();
		}

		// read the file
		try {
			FileInputStream fin = new FileInputStream(f);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			// The writers use getBytes() with the platform charset, which is UTF-8 on Android, so
			// this decoding matches them.
			data = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stays null only if an exception was thrown before decoding.
		if (data == null) {
			// read failed
			return createDefaultOfflineSetting();
		}

		try {
			ret = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return createDefaultOfflineSetting();
		}

		return ret;
	}

	/**
	 * Unlike the settings reader, returns null rather than defaults when the file is missing,
	 * unreadable or not valid JSON.
	 */
	public static JSONObject readOfflineData(String type) {
		JSONObject ret = null;
		String data = null;

		String cachePath = getOfflineDataFile(type);
		File f = new File(cachePath);
		if (f.exists() == false) {
			// not exists
			return null;
		}

		// read the file
		try {
			FileInputStream fin = new FileInputStream(f);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			data = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (data == null) {
			// read failed
			return null;
		}

		try {
			ret = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return ret;
	}

	/**
	 * Replaces the file's whole contents. A failure in createNewFile is only logged, since
	 * FileOutputStream is tried anyway. Returns true only when write, flush and close all succeed.
	 */
	public static boolean writeOfflineSettingData(JSONObject obj) {
		String data = obj.toString();
		String cachePath = getOfflineSettingFile();
		File f = new File(cachePath);
		if (f.exists() == false) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// write file
		try {
			// suppose overwritten
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data.getBytes());
				fos.flush();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same overwrite-and-report steps as writeOfflineSettingData, aimed at the per-type file.
	 */
	public static boolean writeOfflineData(String type, JSONObject obj) {
		String data = obj.toString();
		String cachePath = getOfflineDataFile(type);
		File f = new File(cachePath);
		if (f.exists() == false) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// write file
		try {
			// suppose overwritten
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data.getBytes());
				fos.flush();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Changes the caller's object in place: NewsId is copied from Id, and CreateTime, Source 3 and
	 * FavoriteId -1 are added before it is saved as <Id>.json. Returns false without writing if Id
	 * is missing or not an integer.
	 */
	public static boolean writeAnonymousFavoriteItemDetail(JSONObject obj) {
		int id;

		// 设置必须的属性，NewsId, CreateTime, Source, FavoriteId
		try {
			id = obj.getInt("Id");

			obj.put("NewsId", id);
			obj.put("CreateTime", Utilities.GenerateCurrentTime());
			obj.put("Source", 3);
			obj.put("FavoriteId", -1);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}

		String cachePath = getAnonymousFavoritesItemDetailFile(id);
		File f = new File(cachePath);
		if (f.exists() == false) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// write file
		try {
			// suppose overwritten
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(obj.toString().getBytes());
				fos.flush();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Has no existence check; a missing file makes the stream throw, the error is logged, and the
	 * method returns null.
	 */
	public static JSONObject readAnonymousFavoriteItemDetail(int id) {
		JSONObject ret = null;
		String data = null;

		String cachePath = getAnonymousFavoritesItemDetailFile(id);
		File f = new File(cachePath);

		// read the file
		try {
			FileInputStream fin = new FileInputStream(f);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			data = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (data != null)
		{
            try {
                ret = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                ret = null;
            }
        }

		return ret;
	}

	/**
	 * Takes comma-separated ids, e.g. "3,17,x" deletes 3 and 17 and logs the parse failure for
	 * "x". Each id rereads and rewrites the list file.
	 */
	public static void deleteAnonymousFavoriteItems(String ids) {
		if (ids.length() == 0) {
			return;
		}

		String[] split = ids.split(",");
		if (split != null) {
			for (int i = 0; i < split.length; ++i) {
				try {
					int id = Integer.parseInt(split[i]);
					deleteAnonymousFavoriteItem(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the list without the id, so duplicate copies of it all go. Only when the id was
	 * found are the list rewritten and the detail file removed. On that rewrite, entries that are
	 * not integers are left out, because getInt throws before put.
	 */
	public static void deleteAnonymousFavoriteItem(int id) {
		JSONArray items = readAnonymousFavoritesData();
		int idx = -1;
		JSONArray newItems = new JSONArray();

		for (int i = 0; i < items.length(); ++i) {
			try {
				int theID = items.getInt(i);
				if (items.getInt(i) == id) {
					idx = i;
				} else {
					newItems.put(theID);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (idx >= 0) {
			writeAnonymousFavoritesData(newItems);

			String path = getAnonymousFavoritesItemDetailFile(id);
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * An id already in the list returns true without rewriting its detail. The detail file is
	 * written before the id is added, so a failed detail write leaves the list unchanged. Returns
	 * false for a null item or a missing Id.
	 */
	public static boolean addAnonymousFavoriteItem(JSONObject newsItem) {
		JSONArray items = readAnonymousFavoritesData();

		int newsID;
		if (newsItem != null) {
			try {
				newsID = newsItem.getInt("Id");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return false;
			}

			for (int i = 0; i < items.length(); ++i) {
				int id = 0;

				try {
					id = items.getInt(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (id == newsID) {
					// already exists
					return true;
				}
			}

			// If the list write fails after this succeeds, the detail file stays on disk with no
			// id in the list.
			if (writeAnonymousFavoriteItemDetail(newsItem)) {
				items.put(newsID);

				return writeAnonymousFavoritesData(items);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Details are deleted only after the empty list was saved. Only plain files in the detail
	 * folder are removed; subfolders stay.
	 */
	public static boolean cleanAnonymousFavorites() {
		boolean ret = writeAnonymousFavoritesData(new JSONArray());

		if (ret) {
			// clean the detail
			String dir = getAnonymousFavoritesItemDetailDir();
			File file = new File(dir);
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; ++i) {
						if (files[i].isFile()) {
							files[i].delete();
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Joins the ids with commas, e.g. [3,17] gives "3,17", the format deleteAnonymousFavoriteItems
	 * splits. An empty or unreadable list gives "".
	 */
	public static String readAnonymousFavoritesString() {
		JSONArray items = readAnonymousFavoritesData();

		String ret = "";
		for (int i = 0; i < items.length(); ++i) {
			try {
				int d = items.getInt(i);
				if (ret.length() != 0) {
					ret += ",";
				}

				ret += String.valueOf(d);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Never returns null: a missing or unreadable file, or invalid JSON, gives an empty array, so
	 * callers can loop over the result directly.
	 */
	public static JSONArray readAnonymousFavoritesData() {
		JSONArray ret = null;
		String data = null;

		String cachePath = getAnonymousFavoritesFile();
		File f = new File(cachePath);

		// read the file
		try {
			FileInputStream fin = new FileInputStream(f);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			data = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (data == null) {
			// read failed
			ret = new JSONArray();
		} else {
			try {
				ret = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
				ret = new JSONArray();
			}
		}

		return ret;
	}

	public static boolean writeAnonymousFavoritesData(JSONArray obj) {
		String data = obj.toString();
		String cachePath = getAnonymousFavoritesFile();
		File f = new File(cachePath);
		if (f.exists() == false) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// write file
		try {
			// suppose overwritten
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data.getBytes());
				fos.flush();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Values are stored as Integer, e.g. fontSize 1 and nightMode 0.
	 */
	public static JSONObject createDefaultCommonSetting() {
		JSONObject ret = new JSONObject();

		try {
			for (int i = 0; i < commonSetting.length / 2; ++i) {
				ret.put(commonSetting[2 * i], Integer.valueOf(commonSetting[2 * i + 1]));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same fallback rules as readOfflineSettingData, using the common setting defaults.
	 */
	public static JSONObject readCommonSettingData() {
		JSONObject ret = null;
		String data = null;

		String cachePath = getCommonSettingFile();
		File f = new File(cachePath);
		if (f.exists() == false) {
			// not exists
			return createDefaultCommonSetting();
		}

		// read the file
		try {
			FileInputStream fin = new FileInputStream(f);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			data = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (data == null) {
			// read failed
			return createDefaultCommonSetting();
		}

		try {
			ret = new JSONObject(data);

		} catch (JSONException e) {
			e.printStackTrace();
			return createDefaultCommonSetting();
		}

		return ret;
	}

	public static boolean writeCommonSettingData(JSONObject obj) {
		String data = obj.toString();
		String cachePath = getCommonSettingFile();
		File f = new File(cachePath);
		if (f.exists() == false) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// write file
		try {
			// suppose overwritten
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data.getBytes());
				fos.flush();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads the bundled asset def_newstype.json and returns its "Items" array. Returns null if the
	 * asset is missing, the JSON is invalid or there is no Items array. The stream is closed in
	 * finally on every path.
	 */
	public static JSONArray loadNewsTypeFromResource(Context ctx)
    {
        JSONArray ret = null;
        InputStream in = null;
                
        try {
            // 获取assets对象
            Resources res = ctx.getResources();
            AssetManager am = res.getAssets();
            
            // 把文件读入数据流交给json处理
            in = am.open("def_newstype.json");  
            int lenght = in.available();  
            byte[] buffer = new byte[lenght];  
            in.read(buffer);  
            String result = EncodingUtils.getString(buffer, "utf-8");
            
            // 按照要求获得项目列表
            JSONObject obj = new JSONObject(result);
            ret = obj.getJSONArray("Items");
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        
        return ret;
    }

}
