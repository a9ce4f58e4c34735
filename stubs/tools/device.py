#!/usr/bin/env python3
# Stand-in for the probe, the board and the vendor tools (OpenOCD, GD-Link GDB server, J-Link GDB
# server, J-Link Commander, JLinkRTTClient). The wrappers beside it start it with a role:
#   gdlink            GDLinkGDBServer -device D -speed S -if I [-port N (5099)]
#   openocd           openocd -f cfg [-c cmd]...; a command list without shutdown (or "program ... exit")
#                     ends as a GDB server on port 3333 or gdb_port N
#   jlink-gdb-server  JLinkGDBServerCLExe -port N [-s] -device D [-endian E] -speed S [-timeout T] [-if I];
#                     -s: serves one GDB connection; RTT telnet server on port 19021
#   jlink-commander   JLinkExe -device D -if swd|jtag -speed S -CommanderScript f
#   jlink-rtt-client  JLinkRTTClient: prints the lines served on 127.0.0.1:19021, reconnecting until killed
# OpenOCD commands (a -f cfg holds one per line): init, reset [..], program <file> [verify] [reset] [exit],
# flash erase_sector ..., gdb_port N, shutdown (others are ignored). J-Link Commander commands: connect, r, g,
# loadfile <file>, erase, exit (others answer "Unknown command"); target commands connect first.
# GDB servers listen on all IPv4 interfaces; "monitor" commands: reset [...], halt, reg,
# flash download = 1 (others answer "Unknown command").
# The board: CYRALIX_BOARD_PROGRAM is the native program it runs (each GDB connection serves a fresh
# process of it through Debian's gdbserver; every "monitor reset ..." restarts it, halted at its first
# instruction); its core ID is 0x2ba01477.
# CYRALIX_DEVICE_DIR (default <tmp>/device) holds flash.bin (the flash: the loadable bytes of a
# little-endian ELF image from its lowest address, gaps 0xFF; writing an image replaces it, an erase
# fills it with 0xFF keeping its size) and device.log (one line per monitor or flash tool command
# received, in order).
# The J-Link GDB server also serves the board program's output as RTT on its RTT telnet port.
import os, pty, queue, re, socket, struct, subprocess, sys, tempfile, threading, time, tty

DIR = os.environ.get('CYRALIX_DEVICE_DIR') or os.path.join(tempfile.gettempdir(), 'device')
IDCODE = 0x2ba01477


def say(*lines):
	for line in lines:
		print(line, flush=True)


def log(command):
	os.makedirs(DIR, exist_ok=True)
	with open(os.path.join(DIR, 'device.log'), 'a') as f:
		f.write(command + '\n')


# ---- flash ----

def read_image(path):
	"""Returns the loadable bytes of a little-endian ELF image (32 or 64 bit) from its lowest address."""
	data = open(path, 'rb').read()
	if data[:4] != b'\x7fELF' or data[5] != 1:
		raise ValueError('%s is not a little-endian ELF file' % path)
	if data[4] == 1:
		phoff, = struct.unpack_from('<I', data, 28)
		size, count = struct.unpack_from('<HH', data, 42)
	else:
		phoff, = struct.unpack_from('<Q', data, 32)
		size, count = struct.unpack_from('<HH', data, 54)
	segments = []
	for i in range(count):
		if data[4] == 1:
			kind, offset, _, addr, filesz = struct.unpack_from('<5I', data, phoff + i * size)
		else:
			kind, _, offset, _, addr, filesz = struct.unpack_from('<2I4Q', data, phoff + i * size)
		if kind == 1 and filesz:
			segments.append((addr, data[offset:offset + filesz]))
	low = min(a for a, _ in segments)
	image = bytearray(b'\xff' * (max(a + len(b) for a, b in segments) - low))
	for addr, body in segments:
		image[addr - low:addr - low + len(body)] = body
	return bytes(image)


def write_flash(path):
	image = read_image(path)
	os.makedirs(DIR, exist_ok=True)
	with open(os.path.join(DIR, 'flash.bin'), 'wb') as f:
		f.write(image)


def erase_flash():
	path = os.path.join(DIR, 'flash.bin')
	size = os.path.getsize(path) if os.path.exists(path) else 0
	os.makedirs(DIR, exist_ok=True)
	with open(path, 'wb') as f:
		f.write(b'\xff' * size)


# ---- GDB remote protocol ----

class Link:
	"""One side of a remote protocol connection: reads packets, interrupts and acks, sends packets."""

	def __init__(self, sock):
		self.sock, self.buf, self.ack, self.last = sock, b'', True, b''
		self.lock = threading.Lock()

	def read(self):
		while True:
			while self.buf and self.buf[:1] not in b'+-\x03$%':
				self.buf = self.buf[1:]
			if self.buf[:1] in (b'+', b'-', b'\x03'):
				c, self.buf = self.buf[:1], self.buf[1:]
				return c, None
			end = self.buf.find(b'#')
			if self.buf and end > 0 and len(self.buf) >= end + 3:
				c, payload, self.buf = self.buf[:1], self.buf[1:end], self.buf[end + 3:]
				return c, payload
			try:
				data = self.sock.recv(65536)
			except OSError:
				data = b''
			if not data:
				return None, None
			self.buf += data

	def send(self, payload, start=b'$'):
		with self.lock:
			self.last = start + payload + b'#%02x' % (sum(payload) & 0xff)
			self.sock.sendall(self.last)


ID = rb'([-p0-9a-f.]+)'
TO_SERVER = [re.compile(p + ID) for p in (rb'^(H[a-z])', rb'^(T)', rb'^(vKill;|D;|qThreadExtraInfo,|qGetTLSAddr:|qGetTIBAddr:|vFile:setfs:|qXfer:exec-file:read:)')]
TO_GDB = [re.compile(p + ID) for p in (rb'(thread:|process:)', rb'^(QC)')]
LISTS = {b'qfThreadInfo': re.compile(rb'([m,])' + ID), b'qsThreadInfo': re.compile(rb'([m,])' + ID),
		b'qXfer:threads:read:': re.compile(rb'(id=")' + ID)}


class Session:
	"""One GDB connection: a gdbserver on a fresh board process, with the protocol passed through
	and monitor commands answered here. GDB keeps seeing the first process's ID after resets."""

	def __init__(self, conn, rtt):
		self.gdb, self.rtt, self.replies, self.request = Link(conn), rtt, None, b''
		self.seen = self.current = None
		self.fs = b''
		master, slave = pty.openpty()
		tty.setraw(slave)
		self.proc = subprocess.Popen(['gdbserver', '--once', '127.0.0.1:0', os.environ['CYRALIX_BOARD_PROGRAM']],
				stdin=subprocess.DEVNULL, stdout=slave, stderr=subprocess.PIPE)
		os.close(slave)
		threading.Thread(target=self.output, args=(master,), daemon=True).start()
		for line in self.proc.stderr:
			match = re.search(rb'Listening on port (\d+)', line)
			if match:
				break
		else:
			raise OSError('gdbserver failed on ' + os.environ['CYRALIX_BOARD_PROGRAM'])
		threading.Thread(target=self.proc.stderr.read, daemon=True).start()
		self.server = Link(socket.create_connection(('127.0.0.1', int(match.group(1)))))
		for payload in (b'QStartNoAckMode', b'!'):
			self.server.send(payload)
			while self.server.read()[0] not in (b'$', None):
				pass
		self.server.sock.sendall(b'+')

	def output(self, master):
		while True:
			try:
				data = os.read(master, 4096)
			except OSError:
				data = b''
			if not data:
				return os.close(master)
			if self.rtt:
				self.rtt.write(data)

	def map(self, payload, patterns, old, new):
		if self.seen == self.current:
			return payload
		fix = lambda m: m.group(1) + re.sub(rb'[0-9a-f]+', lambda n: new if n.group() == old else n.group(), m.group(2))
		for p in patterns:
			payload = p.sub(fix, payload)
		if payload.startswith(b'vCont'):
			payload = re.sub(rb'(:)' + ID, fix, payload)
		return payload

	def to_gdb(self):
		try:
			while True:
				start, payload = self.server.read()
				if start is None:
					break
				if start == b'$' and self.replies:
					self.replies.put(payload)
				elif start in (b'$', b'%'):
					patterns = (TO_GDB if payload[:1] in b'TWXQS' else []) + [LISTS[k] for k in LISTS if self.request.startswith(k)]
					self.gdb.send(self.map(payload, patterns, self.current, self.seen), start)
			self.gdb.sock.shutdown(socket.SHUT_RDWR)
		except OSError:
			pass

	def run(self, monitor):
		threading.Thread(target=self.to_gdb, daemon=True).start()
		while True:
			start, payload = self.gdb.read()
			if start is None:
				break
			if start == b'-':
				self.gdb.sock.sendall(self.gdb.last)
			elif start == b'\x03':
				self.server.sock.sendall(start)
			elif start == b'$':
				if self.gdb.ack:
					self.gdb.sock.sendall(b'+')
				if payload == b'QStartNoAckMode':
					self.gdb.send(b'OK')
					self.gdb.ack = False
				elif payload.startswith(b'qRcmd,'):
					command = bytes.fromhex(payload[6:].decode()).decode().strip()
					log('monitor ' + command)
					text = monitor(self, command)
					if text:
						self.gdb.send(b'O' + (text + '\n').encode().hex().encode())
					self.gdb.send(b'OK')
				else:
					self.request = payload
					if payload.startswith(b'vFile:setfs:'):
						self.fs = payload[12:]
					self.server.send(self.map(payload, TO_SERVER, self.seen, self.current))

	def ask(self, payload, reply=True):
		self.replies = queue.Queue()
		self.server.send(payload)
		answer = self.replies.get(timeout=30) if reply else b''
		self.replies = None
		return re.sub(rb'(.)\*(.)', lambda m: m.group(1) * (m.group(2)[0] - 28), answer, flags=re.S)

	def thread(self):
		return re.findall(rb'[0-9a-f]+', self.ask(b'qC')[2:])[-1]

	def reset(self):
		"""Restarts the board program; it stays halted at its first instruction."""
		before = self.thread()
		self.ask(b'R00', False)
		self.current = self.thread()
		if self.seen is None:
			self.seen = before
		if self.fs not in (b'0', b''):
			self.ask(b'vFile:setfs:' + self.current)

	def registers(self):
		"""Returns "name = value" lines for the core registers, from the target description."""
		def xml(annex):
			text, offset = b'', 0
			while True:
				part = self.ask(b'qXfer:features:read:%s:%x,fff' % (annex, offset))
				text, offset = text + part[1:], offset + len(part) - 1
				if part[:1] != b'm':
					return text.decode()
		regs, number = [], 0
		target = xml(b'target.xml')
		includes = re.findall(r'<xi:include href="([^"]+)"', target)
		for text in [xml(includes[0].encode())] if includes else re.findall(r'<feature.*?</feature>', target, re.S)[:1]:
			for attrs in re.findall(r'<reg ([^>]*)>', text):
				a = dict(re.findall(r'(\w+)="([^"]*)"', attrs))
				number = int(a.get('regnum', number))
				regs.append((number, a['name'], int(a['bitsize'])))
				number += 1
		data, offset, lines = self.ask(b'g').decode(), 0, []
		for number, name, bits in sorted(regs):
			value = data[offset:offset + bits // 4]
			offset += bits // 4
			if bits <= 64 and len(value) == bits // 4 and 'x' not in value:
				lines.append('%s = 0x%x' % (name, int.from_bytes(bytes.fromhex(value), 'little')))
		return '\n'.join(lines)


def monitor(session, command):
	"""Answers a monitor command like the J-Link GDB server does."""
	words = command.split()
	name = words[0] if words else ''
	if name == 'reset':
		session.reset()
		return 'Resetting target'
	if name == 'halt':
		return 'Target halted'
	if name == 'reg':
		return session.registers()
	if command == 'flash download = 1':
		return 'Flash download enabled'
	return 'Unknown command: %s' % command


class Rtt:
	"""The J-Link RTT telnet server: passes the board's output to the clients, keeping it while none is connected."""

	def __init__(self, port):
		self.clients, self.pending, self.lock = [], b"", threading.RLock()
		self.sock = listen(port)
		threading.Thread(target=self.accept, daemon=True).start()

	def accept(self):
		while True:
			conn = self.sock.accept()[0]
			with self.lock:
				self.clients.append(conn)
			self.write(b'')

	def write(self, data):
		with self.lock:
			self.pending += data
			for conn in list(self.clients):
				try:
					conn.sendall(self.pending)
				except OSError:
					self.clients.remove(conn)
			if self.clients:
				self.pending = b''


def listen(port):
	"""Listens on all IPv4 interfaces."""
	return socket.create_server(('', port))


def gdb_server(port, waiting, single=False, rtt=None):
	"""Serves GDB connections one after another; with single, only the first."""
	try:
		sock = listen(port)
	except OSError as e:
		say('Error: cannot listen on port %d: %s' % (port, e.strerror))
		return 1
	say(waiting)
	while True:
		conn = sock.accept()[0]
		say('Connected to %s' % conn.getpeername()[0])
		session = None
		try:
			session = Session(conn, rtt)
			session.run(monitor)
		except Exception as e:
			say('Error: %s' % e)
		finally:
			conn.close()
			if session:
				session.proc.kill()
				session.proc.wait()
		say('GDB closed TCP/IP connection')
		if single:
			return 0


def options(args):
	"""Parses "-name [value]" options (names in lower case)."""
	result, i = {}, 0
	while i < len(args):
		name = args[i].lstrip('-').lower()
		if i + 1 == len(args) or re.match(r'-\D', args[i + 1]):
			result[name], i = '', i + 1
		else:
			result[name], i = args[i + 1], i + 2
	return result


def board_ready(error):
	if not os.environ.get('CYRALIX_BOARD_PROGRAM'):
		say(error)
		return False
	return True


# ---- roles ----

def gdlink(args):
	o = options(args)
	port = int(o.get('port', 5099))
	say('GDLinkGDBServer: device %s, interface %s, speed %s kHz' % (o['device'], o['if'], o['speed']))
	if not board_ready('Error: cannot connect to the target'):
		return 1
	say('Found SW-DP with ID 0x%08X' % IDCODE)
	return gdb_server(port, 'Listening on port %d for gdb connections' % port)


def jlink_gdb_server(args):
	o = options(args)
	port = int(o['port'])
	say('SEGGER J-Link GDB Server (stand-in) Command Line Version', 'Listening on TCP/IP port %d' % port,
			'Device "%s", interface %s, speed %s kHz' % (o['device'], o.get('if', 'swd').upper(), o['speed']),
			'Connecting to target...')
	if not board_ready('ERROR: Could not connect to target.'):
		return 1
	say('Connected to target')
	try:
		rtt = Rtt(19021)
	except OSError as e:
		rtt = say('RTT telnet server not started: %s' % e.strerror)
	return gdb_server(port, 'Waiting for GDB connection...', 's' in o, rtt)


def openocd(args):
	commands = []
	for option, value in zip(args[::2], args[1::2]):
		if option == '-f':
			if not os.path.isfile(value):
				say("Error: Can't find %s" % value)
				return 1
			commands += [(c.strip(), False) for c in open(value).read().splitlines() if c.strip()]
		elif option == '-c':
			commands.append((value, True))
	state = {'init': False, 'port': 3333}

	def init():
		if not state['init']:
			state['init'] = True
			say('Info : SWD DPIDR 0x%08x' % IDCODE)

	for command, given in commands:
		if given:
			log(command)
		words = command.split()
		if words[0] == 'shutdown':
			say('shutdown command invoked')
			return 0
		if words[0] == 'gdb_port':
			state['port'] = int(words[1])
		elif words[0] in ('init', 'reset', 'program') or words[:2] == ['flash', 'erase_sector']:
			init()
			if words[0] == 'program':
				say('** Programming Started **')
				try:
					write_flash(words[1])
				except (OSError, ValueError) as e:
					say('Error: %s' % e, '** Programming Failed **', 'shutdown command invoked')
					return 1
				say('** Programming Finished **')
				if 'verify' in words:
					say('** Verify Started **', '** Verified OK **')
				if 'reset' in words:
					say('** Resetting Target **')
				if 'exit' in words:
					say('shutdown command invoked')
					return 0
			elif words[0] == 'flash':
				erase_flash()
				say('Info : erased flash')
	init()
	if not board_ready('Error: no target to debug'):
		return 1
	say('Info : starting gdb server on %d' % state['port'])
	return gdb_server(state['port'], 'Info : Listening on port %d for gdb connections' % state['port'])


def jlink_commander(args):
	o = options(args)
	say('SEGGER J-Link Commander (stand-in)')
	state = {'connected': False}

	def connect():
		if not state['connected']:
			state['connected'] = True
			say('Device "%s" selected.' % o['device'], 'Connecting to target via %s' % o['if'].upper())
			if o['if'] == 'jtag':
				say('#0 Id: 0x%08X, IRLen: 04, CoreSight JTAG-DP' % IDCODE)
			else:
				say('Found SW-DP with ID 0x%08X' % IDCODE)

	for line in open(o['commanderscript']).read().splitlines():
		words = line.split()
		if not words:
			continue
		log(line.strip())
		name = words[0]
		if name == 'exit':
			break
		if name not in ('connect', 'r', 'g', 'loadfile', 'erase'):
			say("Unknown command. '?' for help.")
			continue
		connect()
		if name == 'loadfile':
			say('Downloading file [%s]...' % words[1])
			try:
				write_flash(words[1])
				say('O.K.')
			except (OSError, ValueError) as e:
				say('Failed to download file: %s' % e)
		elif name == 'erase':
			say('Erasing device...')
			erase_flash()
			say('Erasing done.')
		elif name == 'r':
			say('Reset delay: 0 ms', 'Reset type NORMAL: Resets core & peripherals via SYSRESETREQ & VECTRESET bit.')
	return 0


def jlink_rtt_client(args):
	while True:
		say('###RTT Client: Connecting to J-Link RTT Server via localhost:19021 ...')
		while True:
			try:
				sock = socket.create_connection(('127.0.0.1', 19021))
				break
			except OSError:
				time.sleep(1)
		say('###RTT Client: Connected.')
		for line in sock.makefile('rb'):
			sys.stdout.buffer.write(line.rstrip(b'\r\n') + b'\n')
			sys.stdout.flush()
		sock.close()
		say('###RTT Client: Connection closed by J-Link DLL. Going to reconnect.')


if __name__ == '__main__':
	ROLES = {'gdlink': gdlink, 'openocd': openocd, 'jlink-gdb-server': jlink_gdb_server,
			'jlink-commander': jlink_commander, 'jlink-rtt-client': jlink_rtt_client}
	import signal
	signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
	sys.exit(ROLES[sys.argv[1]](sys.argv[2:]))
