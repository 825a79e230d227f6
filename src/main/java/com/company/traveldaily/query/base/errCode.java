/*
 * Maps integer status codes to Chinese user-facing messages. The constants are grouped by feature
 * in number ranges, with system codes near 1000 and the rest from 10001 up. ErrMsg turns a code
 * into its text, ErrMsg1 and ErrMsg2 add end punctuation, and ErrMsgEx1 goes through ErrMsg1.
 * Nothing here holds state, so any method can be called at any time.
 */
package com.company.traveldaily.query.base;

/**
 * Every code is an int offset from S_OK, and ErrMsg switches on these constants, so a new
 * constant needs a case of its own or its text falls to the default.
 */
public class errCode {
	/**
	 * S_OK is zero, so every other code is just its offset, and a caller can test err != S_OK to
	 * detect any failure.
	 */
	public static final int S_OK = 0;
	/**
	 * System-level codes sit at 1001 to 1004, well below the feature codes, so they cannot collide
	 * with the 10000-based ranges.
	 */
	public static final int E_SYSTEM_BAD_CALL = S_OK + 1001;
	public static final int E_SYSTEM_NETWORK = S_OK + 1002;
	public static final int E_SYSTEM_BAD_RETURN = S_OK + 1003;
	public static final int E_SYSTEM_NOT_FOUND = S_OK + 1004;
	
	/**
	 * Global codes take 10001 to 10007 and then 10011 and 10012; 10008 to 10010 are unassigned, so
	 * ErrMsg gives them the default text.
	 */
	public static final int E_GLOBAL_BAD_PARAM = S_OK + 10001;
	public static final int E_GLOBAL_BAD_SIGN = S_OK + 10002;
	public static final int E_GLOBAL_SIGN_EXPIRED = S_OK + 10003;
	public static final int E_GLOBAL_INVALID_CHAR = S_OK + 10004;
	public static final int E_GLOBAL_FAILED_SUBMIT_FORM = S_OK + 10005;
	public static final int E_GLOBAL_FAILED_SEND_MAIL = S_OK + 10006;
	public static final int E_GLOBAL_FAILED_SEND_SMS = S_OK + 10007;
	public static final int E_GLOBAL_BAD_EMAIL_FORMAT = S_OK + 10011;
	public static final int E_GLOBAL_BAD_MOBILE_FORMAT = S_OK + 10012;
	
	/**
	 * Register codes run from 10101 to 10106 plus 10108; 10107 has no constant, so ErrMsg(10107)
	 * yields the unknown-error text followed by 10107.
	 */
	public static final int E_REGISTER_NO_MAIL = S_OK + 10101;
	public static final int E_REGISTER_MAIL_EXISTS = S_OK + 10102;
	public static final int E_REGISTER_BAD_MAIL = S_OK + 10103;
	public static final int E_REGISTER_NO_MOBILE = S_OK + 10104;
	public static final int E_REGISTER_MOBILE_EXISTS = S_OK + 10105;
	public static final int E_REGISTER_BAD_MOBILE = S_OK + 10106;
	public static final int E_REGISTER_RETRY_LATER = S_OK + 10108;
	
	/**
	 * Login codes start at 10110, right after the register block; login, comment, news and
	 * feedback each keep to their own run of ten (1011x, 1012x, 1013x, 1014x).
	 */
	public static final int E_LOGIN_BAD_INFO = S_OK + 10110;
	public static final int E_LOGIN_NO_MAIL = S_OK + 10111;
	public static final int E_LOGIN_BAD_MAIL = S_OK + 10112;
	public static final int E_LOGIN_MAIL_NOT_FOUND = S_OK + 10113;
	public static final int E_LOGIN_NO_MOBILE = S_OK + 10114;
	public static final int E_LOGIN_BAD_MOBILE = S_OK + 10115;
	public static final int E_LOGIN_MOBILE_NOT_FOUND = S_OK + 10116;
	public static final int E_LOGIN_WRONG_PASSWORD = S_OK + 10117;
	
	public static final int E_COMMENT_NO_CONTENT = S_OK + 10120;
	public static final int E_COMMENT_SHORT_CONTENT = S_OK + 10121;
	public static final int E_COMMENT_LONG_CONTENT = S_OK + 10122;
	public static final int E_COMMENT_INVALID_CHAR = S_OK + 10123;
	
	public static final int E_NEWS_NOT_FOUND = S_OK + 10130;
	public static final int E_NEWS_TYPE_NOT_FOUND = S_OK + 10131;
	public static final int E_NEWS_NO_KEYWORD = S_OK + 10132;
	public static final int E_NEWS_NO_CONTENT = S_OK + 10133;
	
	public static final int E_FEEDBACK_NO_NAME = S_OK + 10140;
	public static final int E_FEEDBACK_NO_MAIL = S_OK + 10141;
	public static final int E_FEEDBACK_BAD_MAIL = S_OK + 10142;
	public static final int E_FEEDBACK_NO_CONTENT = S_OK + 10143;
	public static final int E_FEEDBACK_SHORT_CONTENT = S_OK + 10144;
	public static final int E_FEEDBACK_LONG_CONTENT = S_OK + 10145;
	public static final int E_FEEDBACK_BAD_MOBILE = S_OK + 10146;
	
	public static final int E_VERCHECK_NO_CURRENT_VER = S_OK + 10150;
	public static final int E_VERCHECK_NO_NEWER_VER = S_OK + 10151;
	public static final int E_VERCHECK_FAILED = S_OK + 10152;
	
	/**
	 * The forgotten-password code shares the 1015x run with the version-check codes, at 10155.
	 */
	public static final int E_FORGETPWD_MAIL_NOT_EXITS = S_OK + 10155;
	
	/**
	 * Author codes skip 10161, which ErrMsg does not name.
	 */
	public static final int E_AUTHOR_NOT_FOUND = S_OK + 10160;
	public static final int E_AUTHOR_NO_KEYWORD = S_OK + 10162;
	
	public static final int E_FAVORITE_EXISTS = S_OK + 10301;
	public static final int E_FAVORITE_DOC_NOT_EXISTS = S_OK + 10302;
	public static final int E_FAVORITE_ADD_FAIL = S_OK + 10303;
	public static final int E_FAVORITE_DELETE_FAIL = S_OK + 10304;
	public static final int E_FAVORITE_EMPTY = S_OK + 10305;
	
	public static final int E_MESSAGE_NOT_EXISTS = S_OK + 10321;
	public static final int E_MESSAGE_RECEIVER_NOT_EXISTS = S_OK + 10322;
	public static final int E_MESSAGE_DECLINED = S_OK + 10323;
	public static final int E_MESSAGE_SEND_FAIL = S_OK + 10324;
	public static final int E_MESSAGE_DELETE_FAIL = S_OK + 10325;
	public static final int E_MESSAGE_EMPTY = S_OK + 10326;
	/**
	 * User codes 10311 to 10313 are declared after the message block but sit numerically between
	 * favorites (1030x) and messages (1032x).
	 */
	public static final int E_USER_UPLOAD_PHOTO = S_OK + 10311;
	public static final int E_USER_UPDATE_FAIL = S_OK + 10312;
	public static final int E_USER_QUERY_FAIL = S_OK + 10313;
	
	/**
	 * Returns exactly what ErrMsg1 returns for err.
	 */
	public static String ErrMsgEx1(int err, String desc) {
		return ErrMsg1(err);
	}
	/**
	 * Appends the full-width Chinese full stop to ErrMsg's text, so unknown codes get it too; for
	 * example, ErrMsg1(10107) ends with the number and then the stop.
	 */
	public static String ErrMsg1(int err) {
		return ErrMsg(err) + "。";
	}
	
	/**
	 * Same as ErrMsg1, but ends with an ASCII exclamation mark instead.
	 */
	public static String ErrMsg2(int err) {
		return ErrMsg(err) + "!";
	}
	
	/**
	 * Never returns null, because every path through the switch sets ret: known codes get fixed
	 * text and the rest go through the default. Several codes share one text (the bad-mail text is
	 * used for the global, register, login and feedback codes), so a message cannot be mapped back
	 * to a single code.
	 */
	public static String ErrMsg(int err) {
		String ret = null;
		// Every constant has a case here and the constants are compile-time values used as case
		// labels, so giving two of them the same number stops this switch from compiling, which
		// keeps the codes unique.
		switch(err) {
		case S_OK: ret = "成功"; break;
		
		case E_SYSTEM_BAD_CALL: ret = "代码错误"; break;
		case E_SYSTEM_NETWORK: ret = "网络请求失败"; break;
		case E_SYSTEM_BAD_RETURN: ret = "返回错误内容"; break;
		case E_SYSTEM_NOT_FOUND: ret = "内容不存在"; break;
		
		case E_GLOBAL_BAD_PARAM: ret = "参数错误"; break;
		case E_GLOBAL_BAD_SIGN: ret = "签名错误"; break;
		case E_GLOBAL_SIGN_EXPIRED: ret = "签名过期"; break;
		case E_GLOBAL_INVALID_CHAR: ret = "非法字符"; break;
		case E_GLOBAL_FAILED_SUBMIT_FORM: ret = "表单提交失败"; break;
		case E_GLOBAL_FAILED_SEND_MAIL: ret = "邮件发送失败"; break;
		case E_GLOBAL_FAILED_SEND_SMS: ret = "短信发送失败"; break;
		case E_GLOBAL_BAD_EMAIL_FORMAT: ret = "邮箱格式不正确"; break;
		case E_GLOBAL_BAD_MOBILE_FORMAT: ret = "手机号码不正确"; break;
		
		case E_REGISTER_NO_MAIL: ret = "请输入邮箱"; break;
		case E_REGISTER_MAIL_EXISTS: ret = "邮箱已存在"; break;
		case E_REGISTER_BAD_MAIL: ret = "邮箱格式不正确"; break;
		case E_REGISTER_NO_MOBILE: ret = "请输入手机号码"; break;
		case E_REGISTER_MOBILE_EXISTS: ret = "手机号码已存在"; break;
		case E_REGISTER_BAD_MOBILE: ret = "手机号码格式不正确"; break;
		
		case E_REGISTER_RETRY_LATER: ret = "注册失败，请稍后重试"; break;
		
		case E_LOGIN_BAD_INFO: ret = "登录信息不正确"; break;
		case E_LOGIN_NO_MAIL: ret = "请输入邮箱"; break;
		case E_LOGIN_BAD_MAIL: ret = "邮箱格式不正确"; break;
		case E_LOGIN_MAIL_NOT_FOUND: ret = "邮箱不存在"; break;
		case E_LOGIN_NO_MOBILE: ret = "请输入手机号码"; break;
		case E_LOGIN_BAD_MOBILE: ret = "手机号码格式不正确"; break;
		case E_LOGIN_MOBILE_NOT_FOUND: ret = "手机号码不存在"; break;
		case E_LOGIN_WRONG_PASSWORD: ret = "密码错误"; break;
		
		case E_COMMENT_NO_CONTENT: ret = "请输入评论内容"; break;
		case E_COMMENT_SHORT_CONTENT: ret = "评论最少2个字符以上"; break;
		case E_COMMENT_LONG_CONTENT: ret = "评论最多2000个字符"; break;
		case E_COMMENT_INVALID_CHAR: ret = "评论含有非法字符"; break;
		
		case E_NEWS_NOT_FOUND: ret = "新闻不存在或者尚未发布"; break;
		case E_NEWS_TYPE_NOT_FOUND: ret = "新闻分类不存在"; break;
		case E_NEWS_NO_KEYWORD: ret = "请输入搜索关键字"; break;
		case E_NEWS_NO_CONTENT: ret = "没有找到任何相关新闻"; break;
		
		case E_FEEDBACK_NO_NAME: ret = "请输入您的姓名"; break;
		case E_FEEDBACK_NO_MAIL: ret = "请输入您的邮箱"; break;
		case E_FEEDBACK_BAD_MAIL: ret = "邮箱格式不正确"; break;
		case E_FEEDBACK_NO_CONTENT: ret = "请输入您的反馈信息"; break;
		case E_FEEDBACK_SHORT_CONTENT: ret = "反馈信息最少2个字符以上"; break;
		case E_FEEDBACK_LONG_CONTENT: ret = "反馈信息最多2000个字符"; break;
		case E_FEEDBACK_BAD_MOBILE: ret = "手机号码格式不正确"; break;
		
		case E_VERCHECK_NO_CURRENT_VER: ret = "请提供当前版本号"; break;
		case E_VERCHECK_NO_NEWER_VER: ret = "没有新版本"; break;
		case E_VERCHECK_FAILED: ret = "版本检查失败，请稍后重试"; break;
		
		case E_FORGETPWD_MAIL_NOT_EXITS: ret = "邮箱不存在"; break;
		
		case E_AUTHOR_NOT_FOUND: ret = "作者不存在"; break;
		case E_AUTHOR_NO_KEYWORD: ret = "请输入搜索关键字"; break;
		
		case E_FAVORITE_EXISTS: ret = "收藏已存在"; break;
		case E_FAVORITE_DOC_NOT_EXISTS: ret = "文章不存在"; break;
		case E_FAVORITE_ADD_FAIL: ret = "收藏失败"; break;
		case E_FAVORITE_DELETE_FAIL: ret = "收藏删除失败"; break;
		case E_FAVORITE_EMPTY: ret = "没有收藏"; break;
		
		case E_MESSAGE_NOT_EXISTS: ret = "消息不存在"; break;
		case E_MESSAGE_RECEIVER_NOT_EXISTS: ret = "收件人不存在"; break;
		case E_MESSAGE_DECLINED: ret = "收件人拒绝接收"; break;
		case E_MESSAGE_SEND_FAIL: ret = "发送失败"; break;
		case E_MESSAGE_DELETE_FAIL: ret = "删除失败"; break;
		case E_MESSAGE_EMPTY: ret = "没有消息"; break;
		case E_USER_UPLOAD_PHOTO: ret = "头像上传失败"; break;
		case E_USER_UPDATE_FAIL: ret = "更新失败"; break;
		case E_USER_QUERY_FAIL: ret = "获取失败"; break;
		
		// For example, ErrMsg(42) returns the unknown-error prefix followed by "42", built with
		// String.valueOf; negative codes are handled the same way.
		default: ret = "未知错误：" + String.valueOf(err); break;
		}
		return ret;
	}
}
