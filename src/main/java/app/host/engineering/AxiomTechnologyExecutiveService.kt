package app.host.engineering
