package app.host.module.connector
