/*
 * Shared keys and codes for passing photo-source context between screens. A source code (device or
 * Facebook) and an identity code (user or friend) are stored under their own keys. String keys
 * cover the selected photo uris and Facebook user, friend, album and photo details. The two code
 * groups sit in separate ranges, 100s and 200s, so a value from one cannot equal a value from the
 * other.
 */
package com.pellavan.mosaic.books;

public interface PhotoSourceConstants {
	String SOURCE_KEY = "com.pellavan.mosaic.photo.source";
	int SOURCE_DEVICE = 100;
	int SOURCE_FACEBOOK = 101;

	String IDENTITY_KEY = "com.pellavan.mosaic.photo.identity";
	int IDENTITY_USER = 200;
	int IDENTITY_FRIEND = 201;
	
	String SELECTED_PHOTO_URIS_KEY = "com.pellavan.mosaic.photo.selectedPhotoURIs";
	
	String FACEBOOK_SHARED_ALBUM_ID_KEY = "com.pellavan.mosaic.photo.facebookSharedAlbumId";
	String FACEBOOK_USER_ID_KEY = "com.pellavan.mosaic.photo.facebookUserId";
	String FACEBOOK_USER_NAME_KEY = "com.pellavan.mosaic.photo.facebookUserName";
	String FACEBOOK_FRIEND_ID_KEY = "com.pellavan.mosaic.photo.facebookFriendId";
	String FACEBOOK_FRIEND_NAME_KEY = "com.pellavan.mosaic.photo.facebookFriendName";
	String FACEBOOK_FRIEND_BIRTHDAY_DAYS_KEY = "com.pellavan.mosaic.photo.facebookFriendBirthdayDays";
	String FACEBOOK_FRIEND_BIRTHDAY_KEY = "com.pellavan.mosaic.photo.facebookFriendBirthday";
	String FACEBOOK_ALBUM_ID_KEY = "com.pellavan.mosaic.photo.facebookAlbumId";
	String FACEBOOK_ALBUM_NAME_KEY = "com.pellavan.mosaic.photo.facebookAlbumName";
	String FACEBOOK_ALBUM_COVER_PHOTO_ID_KEY = "com.pellavan.mosaic.photo.facebookAlbumCoverPhotoId";
	String FACEBOOK_ALBUM_PHOTO_COUNT_KEY = "com.pellavan.mosaic.photo.facebookAlbumPhotoCount";
	String FACEBOOK_ALBUM_PHOTO_ID_KEY = "com.pellavan.mosaic.photo.facebookPhotoId";

	/**
	 * This holds the same string as FACEBOOK_ALBUM_PHOTO_ID_KEY, so both name one bundle entry and
	 * writing either one overwrites the other.
	 */
	String FACEBOOK_PHOTO_ID_KEY = "com.pellavan.mosaic.photo.facebookPhotoId";
	String FACEBOOK_PHOTO_THUMBNAIL_URL_KEY = "com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl";
	String FACEBOOK_PHOTO_SOURCE_URL_KEY = "com.pellavan.mosaic.photo.facebookPhotoSourceUrl";
	String FACEBOOK_USER_PHOTO_URI_KEY = "com.pellavan.mosaic.photo.facebookPictureUrl";
	
	String FACEBOOK_FRIENDS_FILTER_KEY = "com.pellavan.mosaic.photo.facebookFriendsFilter";
	String FACEBOOK_FRIENDS_KEY = "com.pellavan.mosaic.photo.facebookFriends";
}
