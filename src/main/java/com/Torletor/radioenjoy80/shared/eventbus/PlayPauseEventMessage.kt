package com.Torletor.radioenjoy80.shared.eventbus

/**
 * This event message is sent when the user click on the "Play/Pause" button of the notification.
 */
class PlayPauseEventMessage
