package com.Torletor.radioenjoy80.shared.eventbus

/**
 * This event message is sent when the user click on the "Destroy" button of the notification.
 */
class DestroyEventMessage
