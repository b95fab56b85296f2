package de.zennotia.tagesplan

/** Die Anmeldung ist fehlgeschlagen. */
class LoginException(message: String) : Exception(message)
