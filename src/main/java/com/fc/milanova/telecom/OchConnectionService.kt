/*
 * Connects Android Telecom's connection callbacks to the app's call bookkeeping in TelecomCalls.
 * For a new incoming or outgoing connection, it gets a TelecomCallSession from the request extras
 * or from pending entries stored by room, removes those entries, and registers a TelecomConnection
 * under the session's channel. When creation fails, it usually reports a collision through
 * TelecomCollisionBridge and clears the channel through TelecomCalls.onConnectionDestroyed. An
 * incoming failure that has no session but a decodable payload shows a notification instead.
 * Losing Telecom focus reports a collision for every registered connection.
 */
package com.fc.milanova.telecom

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.util.Log
import logging.CallLog
import model.CallPayload
import callnotification.CallNotificationController
import json.JsonSerializer
import app.telecom.TelecomCallSession
import app.telecom.TelecomCalls
import app.telecom.TelecomCollisionBridge
import app.telecom.TelecomConnection

class OchConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection? {
        Log.d("OchConnectionService", "onCreateIncomingConnection called")
        val extras = request?.extras

        // Try to reconstruct a full payload first, then fall back to the payload stored for the room
        val bundlePayload: Bundle? = extras?.getBundle("och_payload")
        // If the bundle is missing or decoding throws, this yields null and the elvis fallback
        // runs, so a corrupt payload bundle still falls back to the stored room payload.
        val payload: CallPayload? = bundlePayload?.let {
            try {
                JsonSerializer.fromBundle(it)
            } catch (_: Throwable) {
                null
            }
        } ?: run {
            // "roomId" takes precedence over "callId", and an empty id counts as absent, so no map
            // lookup happens.
            val roomId = extras?.getString("roomId") ?: extras?.getString("callId")
            if (!roomId.isNullOrEmpty()) TelecomCalls.payloadsByRoom[roomId] else null
        }

        val sessionBundle = extras?.getBundle("och_session")
        val providedSession = sessionBundle?.let { TelecomCallSession.fromBundle(it) }
        // An explicit session bundle wins; otherwise the session is derived from whichever payload
        // was found above, including one taken from payloadsByRoom.
        val session: TelecomCallSession? = providedSession ?: payload?.let { TelecomCalls.toSession(it) }

        if (session == null) {
            Log.w("OchTelecomManager", "Unable to create incoming connection - session missing")
            Log.w("OchConnectionService", "Incoming connection creation failed - returning failed connection")
            return Connection.createFailedConnection(
                DisconnectCause(DisconnectCause.ERROR)
            )
        } else {
            val key = session.channel
            // Pending entries are removed under the session's channel, the same key the connection
            // is stored under; a payload found under a different roomId stays in the map.
            TelecomCalls.payloadsByRoom.remove(key)
            TelecomCalls.sessionsByRoom.remove(key)

            val connection = TelecomConnection(applicationContext, session, payload)
            // Assignment replaces any connection already registered for this channel.
            TelecomCalls.connections[key] = connection
            Log.d("OchTelecomManager", "Incoming connection created for channel=$key")
            return connection
        }
    }

    override fun onCreateIncomingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest?) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
        Log.w(
            "OchConnectionService",
            "onCreateIncomingConnectionFailed invoked (account=$connectionManagerPhoneAccount)"
        )

        val sessionBundle = request?.extras?.getBundle("och_session")
        val session = sessionBundle?.let { TelecomCallSession.fromBundle(it) }

        // The return inside let ends the method, so the payload-notification fallback runs only
        // when the request carried no session bundle.
        session?.let {
            val channel = it.channel
            // Sessions with suppressIncomingUi set are only logged, with no collision report, but
            // the channel is still cleared below.
            if (!it.suppressIncomingUi) {
                TelecomCollisionBridge.reportCollision(channel, "incoming_connection_rejected")
            } else {
                Log.w(
                    "OchConnectionService",
                    "Incoming connection rejected for Flutter-owned session=$channel"
                )
            }
            TelecomCalls.onConnectionDestroyed(channel)
            return
        }

        // Unlike onCreateIncomingConnection, there is no room-map fallback here, so only a payload
        // bundle carried in the request can trigger the notification.
        val payloadBundle = request?.extras?.getBundle("och_payload")
        val payload = payloadBundle?.let {
            try {
                JsonSerializer.fromBundle(it)
            } catch (_: Throwable) {
                null
            }
        }

        if (payload != null) {
            CallLog.logValue(
                "Falling back to notification UI for roomId=",
                payload.roomId,
                "OchConnectionService"
            )
            CallNotificationController.show(payload)
        }
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        Log.d("OchConnectionService", "onCreateOutgoingConnection called")
        val extras = request?.extras
        val sessionBundle = extras?.getBundle("och_session")
        var session: TelecomCallSession? = sessionBundle?.let { TelecomCallSession.fromBundle(it) }
        if (session == null) {
            // Fall back to the first pending outgoing session
            session = TelecomCalls.sessionsByRoom.values.firstOrNull { it.direction == "outgoing" }
        }

        if (session == null) {
            Log.w("OchTelecomManager", "Unable to create outgoing connection - session missing")
            return Connection.createFailedConnection(
                DisconnectCause(DisconnectCause.ERROR)
            )
        }

        val key = session.channel
        // Only the session entry is removed here; outgoing connections are built without a
        // payload, so payloadsByRoom is left untouched.
        TelecomCalls.sessionsByRoom.remove(key)

        val connection = TelecomConnection(applicationContext, session, null)
        TelecomCalls.connections[key] = connection
        Log.d("OchTelecomManager", "Outgoing connection created for channel=$key")
        return connection
    }

    override fun onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest?) {
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request)

        val sessionBundle = request?.extras?.getBundle("och_session")
        val session = sessionBundle?.let { TelecomCallSession.fromBundle(it) }
        session?.let {
            val channel = it.channel
            // Unlike the incoming case, a collision is reported whether or not suppressIncomingUi
            // is set.
            TelecomCollisionBridge.reportCollision(channel, "outgoing_connection_rejected")
            TelecomCalls.onConnectionDestroyed(channel)
        }
    }

    override fun onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost()
        Log.w("OchConnectionService", "Telecom focus lost; cellular/system call has priority")
        // Connections are only reported here, not removed from TelecomCalls.connections or
        // disconnected.
        TelecomCalls.connections.keys.forEach { channel ->
            TelecomCollisionBridge.reportCollision(channel, "connection_service_focus_lost")
        }
    }
}
