class WebVpnPortForward$1 {
}
