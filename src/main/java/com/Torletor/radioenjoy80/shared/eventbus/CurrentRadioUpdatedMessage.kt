package com.Torletor.radioenjoy80.shared.eventbus

/**
 * This event message is sent when the current radio is updated.
 */
class CurrentRadioUpdatedMessage
