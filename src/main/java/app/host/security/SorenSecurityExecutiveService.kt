package app.host.security
