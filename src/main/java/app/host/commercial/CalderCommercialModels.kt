package app.host.commercial
