#!/usr/bin/env bash
# Starts the MQTT broker that stands in for Aliyun's MQ broker (see README): Debian's mosquitto on
# 127.0.0.1:1883 with stubs/mosquitto.conf, installed first when missing. Does nothing when the port
# already answers.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    exit 0
fi
if [ ! -x /usr/sbin/mosquitto ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mosquitto >/dev/null
fi
/usr/sbin/mosquitto -d -c "$here/mosquitto.conf"
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0
    sleep 0.1
done
echo "mosquitto did not start on 127.0.0.1:1883" >&2
exit 1
