package app.host.delivery
