-- Prosody 0.12 config for the CI/dev XMPP stub (domain im.example, loopback only).
-- Paths come from the environment (ENV_<NAME> reads $NAME), set by xmpp-stub.sh:
--   XMPP_STUB_DATA  writable data dir (accounts, rooms, privacy lists, pidfile, logs)
--   XMPP_STUB_CERTS dir holding im.example.crt / im.example.key (self-signed)

run_as_root = true            -- CI runs as root; without this mod_posix refuses to start
local stub_data = ENV_XMPP_STUB_DATA or "target/xmpp-stub/data"
data_path = stub_data
pidfile = stub_data .. "/prosody.pid"
certificates = ENV_XMPP_STUB_CERTS or "target/xmpp-stub/certs"

-- Bind every listener to loopback only; no s2s, no http.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

admins = { ENV_XMPP_STUB_ADMIN or "roomadmin@im.example" }   -- the room admin stand-in (stubs/servers/rooms) owns every room

modules_enabled = {
	"disco";
	"roster";
	"saslauth";
	"tls";
	"private";
	"vcard_legacy";
	"carbons";
	"ping";
	"time";
	"version";
	"privacy_lists";   -- XEP-0016, from the prosody-modules package (the app blocks through privacy lists only;
	                   -- mod_blocklist would copy them once into its own list and keep blocking after an unblock)
	"posix";           -- pidfile (no daemonizing: started with -F)
	"admin_shell";     -- unix socket in data_path, for 'prosodyctl shell'
}
modules_disabled = { "s2s" }

authentication = "internal_hashed"   -- SCRAM-SHA-1 always; PLAIN see below
c2s_require_encryption = false       -- TLS optional (STARTTLS offered with the self-signed cert)
allow_unencrypted_plain_auth = true  -- let SASL PLAIN work without TLS too
allow_registration = false           -- accounts only via 'prosodyctl register'
storage = "internal"
limits = { }                          -- no bandwidth throttling in tests

log = { { levels = { min = ENV_XMPP_STUB_LOGLEVEL or "info" }, to = "file", filename = stub_data .. "/prosody.log" } }

VirtualHost "im.example"

Component "conference.im.example" "muc"
	restrict_room_creation = false          -- any local user may create rooms
	muc_room_default_persistent = true
	muc_room_default_members_only = false
	muc_room_default_public = false
	muc_room_default_allow_member_invites = true
	muc_tombstones = false                  -- else a destroyed room name answers <gone/> for 31 days
