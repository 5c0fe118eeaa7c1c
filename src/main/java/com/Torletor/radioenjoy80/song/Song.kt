/*
 * Holds one song's position, singer, title, picture URL and time as mutable strings.
 */
package com.Torletor.radioenjoy80.song

class Song(var position: String = "0",
           var singerName: String,
           var songName: String,
           var songPictureUrl: String,
           var time: String = ""
)
